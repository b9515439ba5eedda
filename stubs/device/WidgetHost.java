package stubs;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Stands in for the device's home screen holding the app's widgets: an update sent for the widget provider
 * reaches each widget placed from it (Robolectric's widget manager only updates widgets named by id).
 * Tests use it with @Config(shadows = WidgetHost.class).
 */
@Implements(AppWidgetManager.class)
public class WidgetHost extends ShadowAppWidgetManager {

	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		updateAppWidget(getAppWidgetIds(provider), views);
	}
}
