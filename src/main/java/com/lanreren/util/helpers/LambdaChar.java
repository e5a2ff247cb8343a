package com.lanreren.util.helpers;

import org.jspecify.annotations.NullMarked;

/**
 * Wrapper to allow NULL/invalid values for {@code char}.<br>
 * If the value is {@code (char) -3}, it is treated as NULL or invalid. 
 */
@NullMarked
public final class LambdaChar {

    /**
     * Indicator used in place of {@code NULL} to indicate that there is no entry, or no data, or that the value is invalid
     */
    public static final char NO_VALUE = (char) -3;

 
    /**
     * The value.
     */
    private char value;


    /**
     * Constructs an instance with value {@code NULL} or invalid char = {@code (char) -3}.
     *
     */
    public LambdaChar() {
        this.value = NO_VALUE;
    }

    /**
     * Constructs an instance with the specified value.
     *
     * @param value  the value to use
     */
    public LambdaChar(final char value) {
        // Unlike set, there is no check here, so new LambdaChar(NO_VALUE) builds an instance
        // without a value.
        this.value = value;
    }

    /**
     * sets a new value
     *
     * @param pValue  the new value
     */
    public void set(final char pValue) {
        // The check runs only with assertions enabled; otherwise NO_VALUE is stored and hasValue()
        // turns false.
        assert pValue != NO_VALUE : "(char) -3 is reserved value";

        this.value = pValue;
    }

    /**
     * Gets the value.
     *
     * @return the value, or {@code (char) -3} if there is none
     */
    public char get() {
        return this.value;
    }

    /**
     * Does the object has a valid stored value
     * @return {@code true}, or {@code false} if the value is {@code (char) -3}.
     */
    public boolean hasValue() {
        return this.value != NO_VALUE;
    }

    /**
     * Returns the value of this {@code LambdaChar} object as a string.
     * @return same value as a string
     */
    @Override
    public String toString() {
        // An instance without a value prints as the single character U+FFFD, not as "null" or "".
        return Character.toString(this.value);
    }


}
