package live.pay;

/**
 * The shop API's and image host's addresses, the signed-in user's token and the room's background
 * image. Here they point at the shop API stand-in in stubs/ on this machine.
 */
public class Config {

    public static String apiHost = "http://localhost:8765";

    public static String imgHost = "http://localhost:8765/img/";

    public static String token = "token-alice";

    public static String bgUrl = "bg.png";
}
