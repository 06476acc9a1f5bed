/*
 * Shows one row per AnswerGroup, built as HTML: the rule text in bold, a line break, then the
 * texts of the group's words joined by commas. Because Html.fromHtml renders the whole string, any
 * markup inside the rule or word texts is rendered rather than shown as plain text.
 */
package app.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.french6000.R;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

import app.model.AnswerGroup;

/**
 * The end screen's answers: for each rule, its text and the words answered under it (each in its
 * coloured form).
 */
public class AnswerAdapter extends RecyclerView.Adapter<AnswerAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextViewCustom text;

        public ViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.word_txt);
        }
    }

    public final Context context;
    public final ArrayList<AnswerGroup> groups;

    public AnswerAdapter(Context context, ArrayList<AnswerGroup> groups) {
        this.context = context;
        this.groups = groups;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.alphabet_word_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AnswerGroup group = groups.get(position);
        StringBuilder html = new StringBuilder("<b>").append(group.getRuleText()).append("</b><br>");
        for (int i = 0; i < group.getWords().size(); i++) {
            // Example: words "a", "b" and "c" give "a, b, c". A separator comes only before the
            // second and later words, so there is no trailing comma; an empty list leaves just the
            // bold rule line.
            html.append(i > 0 ? ", " : "").append(group.getWords().get(i).getText());
        }
        holder.text.setText(Html.fromHtml(html.toString()));
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }
}
