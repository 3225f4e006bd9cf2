// Stand-in for the Facemorph library class psychomorph.ClasspathInspector, written for DalvoZo
// from its callers.
package Facemorph.psychomorph;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/** Finds the classes in a jar file that can be used as a given type. */
public class ClasspathInspector {

    /**
     * The concrete classes in jar that are assignable to type, loaded through a class loader on
     * the jar whose parent is type's loader (so they can be instantiated). Classes that fail to
     * load are skipped; an unreadable jar gives an empty list.
     */
    @SuppressWarnings("rawtypes")
    public static List<Class> getMatchingClasses(Class<?> type, File jar) {
        List<Class> result = new ArrayList<Class>();
        try (JarFile jf = new JarFile(jar)) {
            URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, type.getClassLoader());
            for (Enumeration<JarEntry> en = jf.entries(); en.hasMoreElements();) {
                String name = en.nextElement().getName();
                if (!name.endsWith(".class") || name.contains("-")) continue;
                String cname = name.substring(0, name.length() - 6).replace('/', '.');
                try {
                    Class<?> c = Class.forName(cname, false, loader);
                    if (type.isAssignableFrom(c) && !c.isInterface() && !Modifier.isAbstract(c.getModifiers()))
                        result.add(c);
                } catch (Throwable t) {
                    // a class whose dependencies are missing can't be a usable plugin
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
}
