/*
 * Builds a feed item row by inflating a fixed layout into itself and caching its parts in
 * protected fields for subclasses to fill: header, text, tags, pictures, action buttons and an
 * embedded card. Both constructors call init, so the fields are set once construction returns. The
 * verify badge and the card start hidden, and setVerify shows one of two badges chosen by a code.
 */
package com.calnotia.core.activity.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnotia.core.R;

public class SimpleItemView extends LinearLayout {
    protected View layoutcomment;
    protected RelativeLayout goodcomment;
    protected TextView mBtnUp;
    protected TextView btnComment;
    protected TextView mDeleteBtn;
    protected ImageView mHead;
    protected TextView mName;

    protected TextView mTextTime;
    protected TextView mContent;
    protected TextView mTags;
    protected LinearLayout mPicLayout;


    protected View isTopView;

    protected View mCard;
    protected ImageView mCardLogo;
    protected ImageView mCardVerify;
    protected TextView mCardExpan;
    protected TextView mCardName;
    protected TextView mCardTv1;
    protected TextView mCardTv2;
    protected TextView mCardTv3;

    protected ImageView mVerify;

    protected ProgressDialog mProgressDialog;


    public SimpleItemView(Context context) {
        super(context);
        init();
    }

    public SimpleItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }




    /**
     * Inflating with this as root attaches the layout's children to this LinearLayout, so the
     * later findViewById calls search them.
     */
    public void init() {
        inflate(getContext(), R.layout.item_tab_micro_item,this);
        mHead = (ImageView) findViewById(R.id.imgHead);
        mVerify = (ImageView) findViewById(R.id.img_verify);
        mVerify.setVisibility(GONE);
        mName = (TextView) findViewById(R.id.text_name);
        mContent = (TextView) findViewById(R.id.content);
        isTopView = findViewById(R.id.needTop);
        // Fake bold draws the name bold through the paint without needing a bold typeface.
        mName.getPaint().setFakeBoldText(true);

        // The card is hidden here, yet its child views are still looked up below for subclasses
        // that show it.
        findViewById(R.id.card).setVisibility(GONE);
        mTextTime = (TextView) findViewById(R.id.time);
        mBtnUp = (TextView) findViewById(R.id.good);
        btnComment = (TextView) findViewById(R.id.comment);
        mDeleteBtn = (TextView) findViewById(R.id.delete);
        layoutcomment = (View) findViewById(R.id.layout_comment);
        goodcomment = (RelativeLayout) findViewById(R.id.good_comment);
        mTags = (TextView) findViewById(R.id.need_tag);
        mPicLayout = (LinearLayout) findViewById(R.id.gridView);

        mCard = findViewById(R.id.card);

        // Card parts are looked up inside mCard only.
        mCardLogo = (ImageView) mCard.findViewById(R.id.cardHead);
        mCardVerify = (ImageView) mCard.findViewById(R.id.cardverify);
        mCardExpan = (TextView) mCard.findViewById(R.id.expanName);
        mCardName = (TextView) mCard.findViewById(R.id.cardName);
        mCardTv1 = (TextView) mCard.findViewById(R.id.cardTv1);
        mCardTv2 = (TextView) mCard.findViewById(R.id.cardTv2);
        mCardTv3 = (TextView) mCard.findViewById(R.id.cardTv3);
    }

    /**
     * Code "1" shows the vip drawable and "2" the img_vc drawable; any other value, null included,
     * hides the badge.
     */
    protected void setVerify(String verify) {
        if ("1".equals(verify)) {
            mVerify.setImageResource(R.drawable.vip);
            mVerify.setVisibility(VISIBLE);
        } else if ("2".equals(verify)) {
            mVerify.setImageResource(R.drawable.img_vc);
            mVerify.setVisibility(VISIBLE);
        } else {
            mVerify.setVisibility(GONE);
        }
    }

    /**
     * Converts to a string, e.g. 2 becomes "2", and reuses the string rules.
     */
    protected void setVerify(int verify) {
        setVerify(String.valueOf(verify));
    }

    public static int DEFAULT_COMMENT_SIZE = 4;
}
