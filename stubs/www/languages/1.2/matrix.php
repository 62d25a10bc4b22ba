ChatApp languages
**start**
English = en_GB
Deutsch = de_DE
