import javax.microedition.midlet.MIDlet;

public class GloftSTFO
  extends MIDlet
{
  public static Game gameScreen;
  public static String appVersion;
  
  public GloftSTFO()
  {
    instanceCounter += 1L;
  }
  
  public final void pauseApp()
  {
    // Needs startApp to have run first, since gameScreen is null until then.
    gameScreen.hideNotify();
  }
  
  public final void startApp()
  {
    // startApp runs again on each resume after a pause, so this check keeps a single Game and
    // reads the version only once.
    if (gameScreen == null)
    {
      gameScreen = new Game(this);
      appVersion = getAppProperty("MIDlet-Version");
    }
  }
  
  public final void destroyApp(boolean paramBoolean)
  {
    notifyDestroyed();
  }
  
  public static long instanceCounter = 2306987691549659413L;
}
