/*
 * Stand-in for a Java older than 17: every Java here is 17 or newer, and the starter downloads a
 * runtime only on an older one. It makes the starter see Java 8, then starts it.
 * Run with the starter on the class path: java -cp target/DalneTraPS.jar stubs/OldJava.java
 */
public class OldJava {
    public static void main(String[] args) {
        // Only this property changes. The running JVM stays 17 or newer, unlike a real Java 8.
        System.setProperty("java.specification.version", "1.8");
        com.dalnetra.starter.Starter.main(args);
    }
}
