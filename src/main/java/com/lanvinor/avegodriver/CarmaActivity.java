package com.lanvinor.avegodriver;

import org.appcelerator.titanium.TiRootActivity;

/**
 * Main activity; all lifecycle handling is inherited from TiRootActivity.
 */
public final class CarmaActivity extends TiRootActivity
{
}
