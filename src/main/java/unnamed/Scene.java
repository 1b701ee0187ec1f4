/*
 * Declares world-to-screen and screen-to-world point mapping plus camera access.
 */
package unnamed;

public interface Scene {
   Vector3 toScreen(final Vector3 p);

   Vector3 toWorld(final Vector3 p);

   Camera getCamera();
}
