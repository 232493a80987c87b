package javax.microedition.midlet;

import android.content.Intent;
import android.net.Uri;

import com.norlelix.crabball.MainActivity;

import java.io.InputStream;
import java.util.Properties;

/**
 * The port's MIDlet: the application's life cycle, its descriptor and its resources on Android.
 */
public abstract class MIDlet
{
    /**
     * The application descriptor, read once from the resource that ships with the app, in the
     * "Key: value" lines of a JAD file.
     */
    public static final Properties descriptor = new Properties();
    static {
        try
        {
            // A missing resource gives null, and load then throws; the catch leaves the descriptor
            // empty, so every property reads as null.
            InputStream is = getResourceAsStream("/CrabVolley.jad");
            // Properties accepts ':' as the separator and skips the space after it, so JAD lines
            // load as they are.
            descriptor.load(is);
            is.close();
        } catch (Exception e) {}
    }
    
    public abstract void startApp() throws MIDletStateChangeException;
    
    public abstract void pauseApp();
    
    public abstract void destroyApp(boolean unconditional) throws MIDletStateChangeException;
    
    public String getAppProperty(String key)
    {
        // Returns null for a key the descriptor lacks.
        return descriptor.getProperty(key);
    }
    
    /**
     * Opens the URL in the platform's viewer. Android keeps the app running meanwhile, so it never
     * has to close first.
     */
    public boolean platformRequest(String url)
    {
        MainActivity.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return false;
    }
    
    public void notifyDestroyed()
    {
        // Only finishes the activity; destroyApp is not called from here.
        MainActivity.activity.finish();
    }
    
    /**
     * Numbered resources lie at the root of the class path, as they did in the jar.
     */
    public static InputStream getResourceAsStream(String path)
    {
        // Paths start with '/', so lookup starts at the class path root, not at this package.
        return MIDlet.class.getResourceAsStream(path);
    }
}
