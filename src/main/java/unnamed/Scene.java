package unnamed;

public interface Scene {
   Vec32 toScreen(final Vec32 p);

   Vec32 toWorld(final Vec32 p);

   Camera getCamera();
}
