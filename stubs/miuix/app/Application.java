// Stand-in for the OS vendor UI library's Application base (miuix.app.Application): the framework
// Application, nothing added.
package miuix.app;

public class Application extends android.app.Application {
}
