package com.tellerio.protonclockwidget;

// Concrete instance of WidgetProvider for the slim widget
public class WidgetProviderSlim extends WidgetProvider {

	// Registers this provider class with UpdateService
	public WidgetProviderSlim() {
		// Overwrites the class recorded by the base constructor with this subclass.
		UpdateService.widgetProvider = getClass();
	}
}
