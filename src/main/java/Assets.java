/**
 * Lists fixed resource paths as public constants: three noteboard images and eight equipment
 * icons, in array order.
 */
public final class Assets
{
  public static final String[] noteboardPaths = {
    "/sys/new/noteboard/1.png", 
    "/sys/new/noteboard/2.png", 
    "/sys/new/noteboard/3.png" };

  public static final String[] equipIconPaths = {
    "/equipIcon/1.png", 
    "/equipIcon/2.png", 
    "/equipIcon/3.png", 
    "/equipIcon/4.png", 
    "/equipIcon/5.png", 
    "/equipIcon/6.png", 
    "/equipIcon/7.png", 
    "/equipIcon/8.png" };
}
