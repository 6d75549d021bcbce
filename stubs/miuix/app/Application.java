// Stand-in for the OS vendor UI library's Application base (miuix.app.Application): the framework
// Application. As the stand-in OS, it also makes its stand-in services bindable (standin.HostServices).
package miuix.app;

import android.content.Context;

import standin.HostServices;

public class Application extends android.app.Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        HostServices.register(this);
    }
}
