package com.tellerio.protonclockwidget;

// Concrete instance of WidgetProvider for the small widget
public class WidgetProviderSmall extends WidgetProvider {

	// Registers this provider class with UpdateService
	public WidgetProviderSmall() {
		// Overwrites the class recorded by the base constructor with this subclass.
		UpdateService.widgetProvider = getClass();
	}
}
