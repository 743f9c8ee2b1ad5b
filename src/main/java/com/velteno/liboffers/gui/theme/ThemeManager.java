/*
 * Keeps one lazily created, shared instance that caches Theme objects by name and tracks which one
 * is active. setTheme reuses a cached theme with the same name or creates and caches a new one,
 * then makes it current. releaseInstance calls shutdown and drops the instance, so the next
 * getInstance call starts with an empty cache. shutdown sets the theme list to null, so a
 * shut-down instance must not be given to setTheme again.
 */
package com.velteno.liboffers.gui.theme;

import com.velteno.liboffers.utils.OffersLog;

import java.util.ArrayList;

public class ThemeManager {
      /**
       * Created on the first getInstance call and cleared by releaseInstance.
       */
      private static ThemeManager instance = null;

      /**
       * Null until setTheme succeeds, and again after shutdown.
       */
      private Theme currentTheme;

      /**
       * Cache of every theme created; names are unique because setTheme reuses a theme whose name
       * already matches.
       */
      private ArrayList<Theme> themes;

      ThemeManager() {
          super();

          themes = new ArrayList<Theme>(2);
      }

      public static ThemeManager getInstance() {
        if(instance==null) {
            instance = new ThemeManager();
        }
        return(instance);
      }

      public static boolean hasSharedInstance() {
        return(instance!=null);
      }

      public static void releaseInstance() {
        if(instance!=null) {
            instance.shutdown();
            instance = null;
        }
      }

      void initialise() {
      }

      void setCurrentTheme(Theme theme) {
        currentTheme = theme;
      }

      public Theme activeTheme() {
        return currentTheme;
      }

    /**
     * Returns false when no theme is active.
     */
    public boolean activeThemeHasCapability(String name) {
        if(currentTheme==null) {
            return false;
        } else {
            return currentTheme.hasCapability(name);
        }
    }

      public void setTheme(String name) throws IllegalArgumentException, IllegalStateException {

          // Make sure the name is valid
          if((name==null)||(name.isEmpty()))
              throw new IllegalArgumentException("Invalid theme name specified");

          // See if this theme has already been created
          Theme theme = null;
          // Linear search by exact, case-sensitive name.
          for(Theme theme_test : themes) {
              if(theme_test.name().equals(name)) {
                  theme = theme_test;
                  break;
              }
          }

          // If the theme was not found then create it
          if(theme==null) {
              // Create the theme
              try {
                  theme = new Theme(name);
                  themes.add(theme);
              } catch (IllegalArgumentException ex) {
                  // A failure to construct the theme is reported as IllegalStateException, and
                  // neither the cache nor the current theme changes.
                  throw new IllegalStateException("Failed to create theme " + name);
              }
          }

          setCurrentTheme(theme);

          initialise();
      }

      public void shutdown() {
          OffersLog.d("OffersThemeManager", "ThemeManager shutdown", false);

          themes.clear();
          themes=null;

          currentTheme=null;
      }
}
