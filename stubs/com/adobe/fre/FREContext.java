/*
 * Stand-in for the Adobe AIR host's extension context, which an AIR app hands to its native
 * extension; this library only holds a reference to it.
 */
package com.adobe.fre;

public abstract class FREContext {
}
