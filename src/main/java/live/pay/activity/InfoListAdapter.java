/*
 * Shows chat lines in a RecyclerView. Each InfoListEntity becomes one row: the sender name in
 * color, a colon, then the message, built as HTML from escaped values. The adapter reads the
 * caller's list directly, so whoever changes that list must call a notify method afterwards.
 */
package live.pay.activity;

import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jxm.app.R;

import java.util.List;

public class InfoListAdapter  extends RecyclerView.Adapter<InfoListAdapter.ViewHolder> {
    private List<InfoListEntity> infoList;


    public InfoListAdapter(List<InfoListEntity> infoList) {
        this.infoList = infoList;
    }


    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView infoText;

        public ViewHolder(View view) {
            super(view);
            infoText = view.findViewById(R.id.info_text);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.info_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        InfoListEntity info = infoList.get(position);
        holder.infoText.setText(Html.fromHtml("<font color=\"#FFC107\">"+htmlText(info.getUserName())+":</font>"+htmlText(info.getInfoText())));
    }

    /**
     * htmlEncode makes markup in a name or message show as literal text instead of styling the
     * row. String.valueOf turns a null field into the text "null".
     */
    private static String htmlText(String text) {
        return TextUtils.htmlEncode(String.valueOf(text));
    }

    @Override
    public int getItemCount() {
        return infoList.size();
    }


}
