package com.ralnerex.messenger;

import unnamed.ChatTicker;

/**
 * Holds one user's credentials, profile details and presence flags. The synchronized methods share
 * this object's monitor; the presence, message and listener accessors are unsynchronized.
 */
public final class Account
{
    private final String userName; // The account this object represents
    private String password;
    private boolean newsletter;
    private String email;

    private String hash;
    private char gender;
    private int day;
    private int month;
    private int year;
    private boolean busy;
    private boolean active;
    private ContactStatus status;

    private String pmText;
    private boolean pmTextUnset;

    private volatile boolean ready;

    private volatile boolean pendingUpdate;

    private ChatTicker listener;

    // Constructors --------------------------------------------------

    /**
     * Creates a new instance of Account with default settings.
     *
     * @param userName the user name required to access the account.
     * @param password the password for access account.
     *
     * @throws NullPointerException if user or password are null.
     */
    public Account(final String userName, final String password)
    {
        // Field defaults are assigned before the null check, so a rejected constructor call still
        // ends in the exception below.
        active = true;
        status = ContactStatus.ONLINE;
        pmText = null;
        pmTextUnset = true;
        ready = false;
        pendingUpdate = false;
        listener = null;

        // Both values are required; the final userName is assigned only when the check passes.
        if (userName != null && password != null)
        {
            this.userName = userName;
            this.password = password;
        }
        else
        {
            throw new NullPointerException("user or password null");
        }
    }

    public final String getUserName()
    {
        return userName;
    }

    /**
     * Compares by identity, so removing a listener that has already been replaced leaves the newer
     * one attached.
     */
    public final void removeListener(final ChatTicker chatTicker)
    {
        if (listener == chatTicker)
        {
            listener = null;
        }
    }

    /**
     * Holds at most one listener; setting a new one replaces the previous one.
     */
    public final void setListener(final ChatTicker chatTicker)
    {
        if (listener != chatTicker)
        {
            listener = chatTicker;
        }
    }

    /**
     * Returns true if the user has set their personal message.
     *
     * @return true if they've set their personal message.
     */
    public final boolean hasPmText()
    {
        return pmText != null;
    }

    /**
     * Sets the password for accessing the account.
     *
     * @param password the password for accessing the account.
     * @return true if the password changed, false otherwise.
     */
    public final synchronized boolean setPassword(final String password)
    {
        if (password != null)
        {
            if (!password.equals(this.password))
            {
                this.password = password;
                return true;
            }

            return false;
        }
        else
            throw new NullPointerException("password null");
    }

    /**
     * Returns the password for accessing the account.
     *
     * @return the password.
     */
    public final synchronized String getPassword()
    {
        return password;
    }

    /**
     * Sets the e-mail address of the account.
     *
     * @param email the e-mail address.
     * @return true if updated, false if the address was not changed.
     */
    public final synchronized boolean setEmail(final String email)
    {
        // A null address still clears the stored one but returns false, so callers see no change
        // reported.
        if (email != null)
        {
            if (!email.equals(this.email))
            {
                this.email = email;
                return true;
            }
        }
        else
        {
            this.email = email;
            return false;
        }

        return false;
    }

    /**
     * Returns the e-mail address of the account.
     *
     * @return the e-mail address.
     */
    public final synchronized String getEmail()
    {
        return email;
    }

    /**
     * Keeps the session hash the server gave at sign-in, sent with the requests (e_hash).
     * @param hash the session hash.
     */
    public final synchronized void setHash(final String hash)
    {
        this.hash = hash;
    }

    public final synchronized String getHash()
    {
        return hash;
    }

    /**
     * Returns the gender used to create the account.
     *
     * @return M for male, F for female.
     */
    public final synchronized char getGender()
    {
        return gender;
    }

    /**
     * Registers the gender used to create the account.
     *
     * @param gender M for male, and F for female.
     */
    public final synchronized void setGender(final char gender)
    {
        final char upper;
        // Accepts either case and stores the upper-case letter, e.g. 'f' is stored as 'F'.
        if ((upper = Character.toUpperCase(gender)) != 'M' && upper != 'F')
        {
            throw new IllegalArgumentException("Gender must be M of F");
        }
        this.gender = upper;
    }

    /**
     * Registers the day of birth used to create the account.
     *
     * @param day A number between 1 and 31.
     */
    public final synchronized void setDay(final int day)
    {
        // Day, month and year are stored as given, with no range or calendar check.
        this.day = day;
    }

    /**
     * Registers the month of birth used to create the account.
     *
     * @param month A number between 1 and 12.
     */
    public final synchronized void setMonth(final int month)
    {
        this.month = month;
    }

    /**
     * Registers the year of birth when creating the account.
     *
     * @param year The fully qualified year of birth, e.g. 1975.
     */
    public final synchronized void setYear(final int year)
    {
        this.year = year;
    }

    /**
     * Returns true if the account asks for the newsletter.
     *
     * @return true if the flag is set.
     */
    public final synchronized boolean wantsNewsletter()
    {
        return newsletter;
    }

    /**
     * Updates the newsletter choice of this account.
     * @param newsletter true to get the newsletter, false not to.
     * @return true if the flag has been updated, false otherwise.
     */
    public final synchronized boolean setNewsletter(final boolean newsletter)
    {
        if (newsletter != this.newsletter)
        {
            this.newsletter = newsletter;
            return true;
        }

        return false;
    }

    /**
     * Returns the birth date used to create the account. No date checking is
     * performed so, for example, February 31st is acceptable.
     *
     * @return A string of the format [DAY NUMBER]-[MONTH NUMBER]-[YEAR], e.g.
     * 29-2-1975.
     */
    public final synchronized String getBirthDate()
    {
        // No zero padding: day 5, month 3, year 1975 gives "5-3-1975".
        return day + "-" + month + "-" + year;
    }

    /**
     * Returns true if the user is marked as busy.
     *
     * @return true if they're busy.
     */
    public final synchronized boolean isBusy()
    {
        return busy;
    }

    /**
     * Sets whether the user is marked as busy.
     *
     * @param busy true if the user is busy, false otherwise.
     */
    public final synchronized void setBusy(final boolean busy)
    {
        this.busy = busy;
    }

    public final boolean isActive()
    {
        return active;
    }

    public final void setActive(final boolean active)
    {
        this.active = active;
    }

    public final ContactStatus getStatus()
    {
        return status;
    }

    public final void setStatus(final ContactStatus contactStatus)
    {
        status = contactStatus;
    }

    public final boolean isReady()
    {
        return ready;
    }

    public final void setReady(final boolean ready)
    {
        this.ready = ready;
    }

    /**
     * forceDefault returns the translated placeholder; setPmText maps that same text back to no
     * message, so the two round-trip.
     */
    public final String getPmTextOrDefault(final boolean forceDefault)
    {
        if (pmText != null)
        {
            return pmText;
        }

        if (forceDefault)
        {
            return ThemeLoader.getInstance().getTranslationOrKey("%TXT_CLICKHERE_PM%");
        }

        return "";
    }

    public final void setPmText(final String pmText, final boolean forceUpdate)
    {
        String text = pmText;
        // An empty string, or text equal to the translated placeholder, counts as no personal
        // message.
        if (pmText != null && (pmText.length() == 0 || pmText.equals(ThemeLoader.getInstance().getTranslationOrKey("%TXT_CLICKHERE_PM%"))))
        {
            text = null;
        }
        // The first call, a forced call or a cleared message always overwrites the stored text.
        if (pmTextUnset || forceUpdate || text == null)
        {
            this.pmText = text;
        }
        else if (this.pmText == null || !text.endsWith(this.pmText))
        {
            this.pmText = null;
        }
        // After any call, later updates follow the suffix rule unless forced.
        pmTextUnset = false;
    }

    public final boolean isPendingUpdate()
    {
        return pendingUpdate;
    }

    public final void setPendingUpdate(final boolean pendingUpdate)
    {
        this.pendingUpdate = pendingUpdate;
    }


}
