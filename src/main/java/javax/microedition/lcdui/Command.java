/*
 * An empty class; its instances carry no data.
 */
package javax.microedition.lcdui;

public class Command
{
}
