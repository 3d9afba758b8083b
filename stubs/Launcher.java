/*
 * Stand-in for the real game launcher (dalnetra-launcher.jar), which cannot be had here.
 * stubs/site.sh packs it as dalnetra-launcher.jar. It prints one line naming the Java that runs
 * it and its working folder; the starter keeps that line in ~/.dalnetra/starter.log.
 */
public class Launcher {
    public static void main(String[] args) {
        System.out.println("stand-in launcher: java.home=" + System.getProperty("java.home")
                + " folder=" + System.getProperty("user.dir"));
    }
}
