package com.evratia.view;

/**
 * Only a field type on the EQ screens; nothing builds or calls it.
 */
public class LoudnessHelper {
}
