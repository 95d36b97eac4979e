package com.tellerio.protonclockwidget;

// Concrete instance of WidgetProvider for the large widget
public class WidgetProviderLarge extends WidgetProvider {

	// Registers this provider class with UpdateService
	public WidgetProviderLarge() {
		// Overwrites the class recorded by the base constructor with this subclass.
		UpdateService.widgetProvider = getClass();
	}
	
}
