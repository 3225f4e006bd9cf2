package DalvoZo.capture;

import java.util.Vector;

import javax.media.Multiplexer;
import javax.media.PlugInManager;

/**
 * Sets up JMF for MovieMaker before the first movie is made.
 */
public class JMFInitializer {

    /** The multiplexers that MovieMaker writes QuickTime and AVI movies through. */
    private static final String[] MULTIPLEXERS = {
        "com.sun.media.multiplexer.video.QuicktimeMux",
        "com.sun.media.multiplexer.video.AVIMux"};

    /**
     * Reads JMF's plug-in registry and adds the movie multiplexers where the registry in use
     * lacks them, for this run only.
     */
    public static void initJMF() {
        Vector<?> registered = PlugInManager.getPlugInList(null, null, PlugInManager.MULTIPLEXER);
        for (String name : MULTIPLEXERS) {
            if (!registered.contains(name)) {
                try {
                    Multiplexer mux = (Multiplexer) Class.forName(name).getDeclaredConstructor().newInstance();
                    PlugInManager.addPlugIn(name, mux.getSupportedInputFormats(),
                        mux.getSupportedOutputContentDescriptors(null), PlugInManager.MULTIPLEXER);
                } catch (Exception e) {
                    System.out.println("JMF multiplexer " + name + " not available: " + e);
                }
            }
        }
    }
}
