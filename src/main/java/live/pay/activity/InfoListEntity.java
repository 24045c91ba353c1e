/*
 * Holds one chat row for InfoListAdapter: the sender name shown in color and the message text
 * after it, both settable and possibly null.
 */
package live.pay.activity;

public class InfoListEntity {

    private String userName;
    private String infoText;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getInfoText() {
        return infoText;
    }

    public void setInfoText(String infoText) {
        this.infoText = infoText;
    }

    public InfoListEntity(String userName,String infoText) {
        this.userName = userName;
        this.infoText = infoText;
    }
}
