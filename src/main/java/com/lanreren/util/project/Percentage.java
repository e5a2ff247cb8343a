package com.lanreren.util.project;

/**
 * Type to keep a percentage.
 * 
 * The effective percent value is not from 0 to 100 but from 0 to 1.
 * 
 * The difference between a float and a percentage is that parsing ensures that the
 * percentage is between 1% and 100%.
 *
 */
public record Percentage(float value)
{
}
