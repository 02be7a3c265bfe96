/*
 * Prints a greeting from main; it is the application that gets compiled.
 */
package example;

public class App {
    public static void main(String[] args) {
        System.out.println("Hello from a native image");
    }
}
