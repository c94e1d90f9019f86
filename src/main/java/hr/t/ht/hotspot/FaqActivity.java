/*
 * Shows a help screen with a button that opens a support web page and an expandable list of
 * questions and answers. The list is built once in onCreate: the adapter parses one string
 * resource into matching question and answer lists. Each question becomes a group with exactly one
 * answer child, and both are rendered from HTML.
 */
package hr.t.ht.hotspot;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class FaqActivity extends BaseActivity implements OnClickListener{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.faq);
		Button btnCallSupport = (Button)findViewById(R.id.faq_btn_call_support);
		// The button label is parsed as HTML, so the resource can hold markup such as a link; the
		// link colour is set to match the app colour.
		btnCallSupport.setText(Html.fromHtml(getString(R.string.faq_btn_call_text)));
		btnCallSupport.setLinkTextColor(getResources().getColor(R.color.tcomcol));
		btnCallSupport.setOnClickListener(this);
		((TextView)findViewById(R.id.titletext)).setText(R.string.faq_title);
		setFaqList();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.faq_btn_call_support:
			callSupport();
			break;
		default:
			break;
		}
		
	}
	
    /**
     * ACTION_VIEW lets the system choose an app, such as a browser, for the page; startActivity
     * throws if no app can handle it.
     */
    private void callSupport(){
        Intent goTo = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.operator.example/internet/hot-spot"));
        startActivity(goTo);
    }
    
    /**
     * Parsing of the FAQ text happens in the adapter's constructor, once per activity creation.
     */
    private void setFaqList(){
    	ExpandableListView listView = (ExpandableListView)findViewById(R.id.faq_list);
		listView.setAdapter(new FaqListAdapter(this, getString(R.string.faq_qa_text)));
    }
    
	/**
	 * Holds two lists of equal length matched by index: group i shows question i, and its only
	 * child shows answer i.
	 */
	public class FaqListAdapter extends BaseExpandableListAdapter{
		
		private Context context;
		private ArrayList<String> questions;
		private ArrayList<String> answers;
		
		public FaqListAdapter(Context context, String faqText) {
			this.context = context;
			questions = new ArrayList<String>();
			answers = new ArrayList<String>();
			// Each entry is expected as <q>…<#>question<#>answer. For example,
			// "<q><#>Why?<#>Because" splits into "" and "<#>Why?<#>Because", and the second splits
			// into "", "Why?" and "Because". Pieces with fewer than three parts, such as the empty
			// text before the first <q>, are dropped, and any parts after the answer are ignored.
			String [] questionsAndAnswers = faqText.split("<q>");
			for (int i = 0;i<questionsAndAnswers.length;i++){
				String [] faq = questionsAndAnswers[i].split("<#>");
				if (faq.length > 2){
					String question = new String(faq[1]);
					questions.add(question);
					String answer = new String(faq[2]);
					answers.add(answer);
				}
			}
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// childPosition is ignored because each group has a single child.
			return Html.fromHtml(answers.get(groupPosition));
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// With only one child per group, a constant child id is enough.
			return 0;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The row is inflated against parent for its layout params but not attached, since the
			// list view attaches it.
			TextView textView = (TextView) infalInflater.inflate(R.layout.faq_list_answer, parent, false);
			textView.setText(Html.fromHtml(answers.get(groupPosition)));
			return textView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return 1;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return Html.fromHtml(questions.get(groupPosition));
		}

		@Override
		public int getGroupCount() {
			return questions.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Ids equal positions, which stay stable because the lists never change after
			// construction.
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			RelativeLayout question = (RelativeLayout) infalInflater.inflate(R.layout.faq_list_question, parent, false);
			((TextView)question.findViewById(R.id.faq_txt_question)).setText(Html.fromHtml(questions.get(groupPosition)));
			// The sign image shows minus while the group is open and plus while it is closed.
			if (isExpanded)
				((ImageView) question.findViewById(R.id.faq_txt_sign)).setImageResource(R.drawable.minus);
			else
				((ImageView) question.findViewById(R.id.faq_txt_sign)).setImageResource(R.drawable.plus);
			return question;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Answers are not selectable, so tapping one does nothing.
			return false;
		}
		
	}

}
