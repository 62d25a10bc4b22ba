ChatApp languages
**start**
English = en_GB
