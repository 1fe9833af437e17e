/*
 * Inherits everything from MagicActivity unchanged and declares no members of its own.
 */
package com.weldenix.android.magicviewcontroller;

public class MagicTransparentActivity extends MagicActivity
{
}
