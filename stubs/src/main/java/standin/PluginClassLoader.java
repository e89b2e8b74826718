// Stand-in server (stubs/): a plugin's class loader.
package standin;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Loads a plugin's classes from its jar; a class found neither there nor on the server's class
 * path comes from the other loaded plugins' jars, so a plugin links against the classes of the
 * plugins it depends on.
 */
final class PluginClassLoader extends URLClassLoader {
    static {
        registerAsParallelCapable();
    }

    final File jar;
    final PluginDescriptionFile description;
    private final List<PluginClassLoader> loaders;

    PluginClassLoader(File jar, PluginDescriptionFile description, List<PluginClassLoader> loaders)
        throws MalformedURLException {
        super(new URL[] {jar.toURI().toURL()}, PluginClassLoader.class.getClassLoader());
        this.jar = jar;
        this.description = description;
        this.loaders = loaders;
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        try {
            return super.findClass(name);
        } catch (ClassNotFoundException e) {
            for (PluginClassLoader other : loaders) {
                Class<?> c = other == this ? null : other.ownClass(name);
                if (c != null) {
                    return c;
                }
            }
            throw e;
        }
    }

    /** The class from this plugin's jar alone, or null. */
    private Class<?> ownClass(String name) {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            try {
                return c != null ? c : super.findClass(name);
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
    }
}
