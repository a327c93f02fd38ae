/*
 * Empty TiStylesheet subclass, so the application inherits every stylesheet behaviour unchanged.
 */
package com.lanvinor.avegodriver;

import org.appcelerator.titanium.TiStylesheet;

public final class ApplicationStylesheet extends TiStylesheet
{
}
