/*
 * Shows a project's keywords and summary, the publisher card for other users' projects, and nine
 * detail fields, or a prompt instead of those fields when registration is incomplete. It can be
 * filled in two ways: as a fragment through onCreateView and onViewCreated, or as a list header
 * through addHeader. Data arrives through setProject. loadData runs only once both the project and
 * the inflated view exist, so the order of setProject and view creation does not matter. Helper
 * methods resolve views and resources through the stored view.
 */
package com.calnotia.core.activity.ProjectModule;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.adapter.UserAdapter;
import com.calnotia.core.fragment.BaseFragment;
import com.calnotia.core.utils.DialogUtils;
import com.calnotia.core.widget.UserProfileClickListener;
import com.evvilio.common.widget.TagGroup;

import java.util.HashMap;

public class DetailFragment extends BaseFragment implements ProjectPageActivity.IProFragment {
    TagGroup mTagGroup;
    TextView mSimpleDetail;
    View view;
    /**
     * Set by setProject; loadData does nothing while this or view is null.
     */
    ProjectPageActivity.ProjectInfo project;
    ProjectPageActivity.UserInfo userInfo;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_project_detail, null);
        mTagGroup = (TagGroup) view.findViewById(R.id.TagGroup);
        mSimpleDetail = (TextView)view.findViewById(R.id.simpleDetail);
        return view;
    }

    /**
     * Stores both objects and fills the view now if one is already inflated.
     */
    public void setProject(ProjectPageActivity.ProjectInfo project, ProjectPageActivity.UserInfo user){
        this.project = project;
        userInfo=user;
        loadData();
    }


    /**
     * Inflates a fresh layout into root, which replaces the stored view, fills it, and removes any
     * item click handler from the shared list.
     */
    @Override
    public void addHeader(ViewGroup root, ListView listView) {
        root.removeAllViews();
        root.addView(
                onCreateView(LayoutInflater.from(root.getContext()), null,null));
        loadData();
        listView.setOnItemClickListener(null);
    }

    /**
     * The detail page adds no list rows: it gives a user adapter built on an empty map.
     */
    @Override
    public ListAdapter getAdapter() {
        return new UserAdapter(view.getContext(), new HashMap<>());
    }

    @Override
    public void show() {

    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadData();
    }
    /**
     * Fills every part of the layout from project and userInfo.
     */
    public void loadData() {
        if (project == null || view == null)
            return;

        // Splits on runs of whitespace, e.g. "a  b c" gives three tags; a leading space gives an
        // empty first tag.
        addKeyWord(project.keyWords.split("[\\s]{1,}"));
        mSimpleDetail.setText(project.summary);

        // 不是自己的项目时显示发布者信息
        if (IMApplication.getUserId_2() != Long.parseLong(project.userId)){
            // Both ids are compared as longs, so project.userId must parse as a number.
            view.findViewById(R.id.user).setVisibility(View.VISIBLE);
                    IMApplication.loadImage(userInfo.imgUrl, ((ImageView) view.findViewById(R.id.imgHead)));
                    ((View)(view.findViewById(R.id.user))).setOnClickListener(new UserProfileClickListener(Long.parseLong(userInfo.userId),userInfo.nickName));
                    ImageView imgVerify =  ((ImageView) view.findViewById(R.id.img_verify));
                    // Verification "1" shows the vip badge and "2" shows the other badge; any
                    // other value hides it.
                    if("1".equals(userInfo.nameVerify)){
                        imgVerify.setImageResource(R.drawable.vip);
                        imgVerify.setVisibility(View.VISIBLE);
                    }else if("2".equals(userInfo.nameVerify)){
                        imgVerify.setImageResource(R.drawable.img_vc);
                        imgVerify.setVisibility(View.VISIBLE);
                    }else{
                        imgVerify.setVisibility(View.GONE);
                    }
                    ((TextView)view.findViewById(R.id.tv_credits)).setText(userInfo.credit);
                    ((TextView)view.findViewById(R.id.textName)).setText(userInfo.nickName);
                    // An empty explanation hides its line instead of leaving a blank text view.
                    if (TextUtils.isEmpty(userInfo.nameExplain)){
                        ((TextView) view.findViewById(R.id.explainName)).setVisibility(View.GONE);
                    }else{
                        ((TextView) view.findViewById(R.id.explainName)).setText(userInfo.nameExplain);
                    }
                    ((TextView)view.findViewById(R.id.textCity)).setText(userInfo.province+"_"+userInfo.city+","+userInfo.orient);
            // The skill icon is drawn 5 px wider and taller than its natural size.
            Drawable drawable = getResources2().getDrawable(R.drawable.ic_text_skill);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth() + 5, drawable.getIntrinsicHeight()+5);
            ImageSpan image = new ImageSpan(drawable,ImageSpan.ALIGN_BOTTOM);
            SpannableString ss = new SpannableString(" "+"技能"+"  "+userInfo.tag);
            // Text is " 技能  " plus the tag, so indexes 0 to 3 (space, the two characters, one
            // space) are drawn as the icon, leaving one space before the tag.
            ss.setSpan(image, 0, 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            ((TextView)view.findViewById(R.id.textOrientation)).setText(ss);
        }


        // Without completed registration, the detail fields are hidden and a tappable prompt asks
        // the user to fill in their profile.
        if ( ! IMApplication.getUserInfoRegisterState()) {
            final View Permitview = view.findViewById(R.id.PermiteBusiness);
            Permitview.setVisibility(View.VISIBLE);
            view.findViewById(R.id.Business).setVisibility(View.GONE);
            Permitview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogUtils.showConfirmFillConfig(v.getContext());
                }
            });
        } else{
            view.findViewById(R.id.Business).setVisibility(View.VISIBLE);
            view.findViewById(R.id.PermiteBusiness).setVisibility(View.GONE);


            // Each call puts one project field into its text view.
            setTextContent(R.id.et1,project.xqtd,R.id.ct1,R.id.dv1);
            setTextContent(R.id.et2, project.yfxf, R.id.ct2, R.id.dv2);
            setTextContent(R.id.et3, project.jzdw, R.id.ct3, R.id.dv3);
            setTextContent(R.id.et4, project.jjfa, R.id.ct4, R.id.dv4);
            setTextContent(R.id.et5, project.gjzb, R.id.ct5, R.id.dv5);
            setTextContent(R.id.et6, project.qd, R.id.ct6, R.id.dv6);
            setTextContent(R.id.et7, project.cbfx, R.id.ct7, R.id.dv7);
            setTextContent(R.id.et8, project.srly, R.id.ct8, R.id.dv8);
            setTextContent(R.id.et9, project.mkys, R.id.ct9, R.id.dv9);

       }
   }

    /**
     * For anyone but the project owner the hint is cleared, so an empty field shows nothing.
     */
    public void setTextContent(int viewId, String setTextContent, int contentlayoutId, int viewLineId){
        TextView textView= (TextView) view.findViewById(viewId);
        // Compares ids as strings here, unlike the numeric check in loadData.
        boolean b = String.valueOf(IMApplication.getUserId_2()).equals(new StringBuilder().append(this.project.userId).toString());
            if (!b) textView.setHint("");
            textView.setText(setTextContent);
    }

    public Resources getResources2(){
        return getContext().getResources();
    }
    /**
     * Resources and context come from the inflated view, so these helpers work only after a view
     * exists.
     */
    @Override
    public Context getContext(){
        return view.getContext();
    }

    /**
     * Rebuilds the tag group from scratch, one padded grey label per word, then asks for a new
     * layout.
     */
    void addKeyWord(String [] words){
        mTagGroup.removeAllViews();
        int space5 = getResources2().getDimensionPixelSize(R.dimen.space_5_dp);
        for(String text:words){
            TextView textView = new TextView(getContext());
            textView.setPadding(space5, space5, space5, space5);
            textView.setText(text);
            textView.setBackgroundColor(getResources2().getColor(R.color.bg_default));
            textView.setTextColor(getResources2().getColor(R.color.text_grey));
            ViewGroup.LayoutParams lp= new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textView.setLayoutParams(lp);
            mTagGroup.addView(textView, lp);
        }
        mTagGroup.requestLayout();
    }
}
