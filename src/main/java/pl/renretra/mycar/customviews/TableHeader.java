/*
 * A header cell made of a text label between left and right arrow images, inflated in init, which
 * every constructor calls. A long press briefly shows and animates the arrows that suit the cell's
 * position among its siblings. Tapping an arrow notifies the OnArrowClick listener with this
 * header and plays a shorter animation. Both animations hide the arrows when they end. The label
 * text comes from the first styleable attribute in XML, or from setHeaderText, which applies it
 * through the overridden invalidate.
 */
package pl.renretra.mycar.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import pl.renretra.mycar.R;

public class TableHeader extends RelativeLayout implements View.OnLongClickListener, View.OnClickListener{

    /**
     * Copied into the label on every invalidate call.
     */
    private String HeaderText;
    private TextView Text;
    private ImageView LeftArrow;
    private ImageView RightArrow;

    private OnArrowClick onArrowClick;

    private Animation ArrowsAnimationLong;
    private Animation ArrowsAnimationShort;


    public TableHeader(Context context) {
        super(context);
        init();
    }

    public TableHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        // Read after init so the label already exists. Recycling in finally releases the
        // TypedArray even if setText throws.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.TableHeader,
                0, 0);
        try {
            this.Text.setText(a.getString(0));

        } finally {
            a.recycle();
        }

    }

    public TableHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The stored text reaches the label through the overridden invalidate. requestLayout lets the
     * cell resize to the new text length.
     */
    public void setHeaderText(String headerText) {
        this.HeaderText = headerText;
        invalidate();
        requestLayout();
    }

    public OnArrowClick getOnArrowClick() {
        return onArrowClick;
    }

    public void setOnArrowClick(OnArrowClick onArrowClick) {
        this.onArrowClick = onArrowClick;
    }

    public interface OnArrowClick {
        void onLeftArrowClick(View v);
        void onRightArrowClick(View v);
    }

    @Override
    public boolean onLongClick(View v) {
        StartLongClickAnimation();
        // Returning false reports the long click as not consumed.
        return false;
    }

    @Override
    public void onClick(View v) {
        // Without a listener, taps neither notify nor animate. Views with other ids are ignored.
        if(onArrowClick != null){
            switch (v.getId()){
                case R.id.table_header_right_arrow:
                    onArrowClick.onRightArrowClick(this);
                    StartShortClickAnimation();
                    break;
                case R.id.table_header_left_arrow:
                    onArrowClick.onLeftArrowClick(this);
                    StartShortClickAnimation();
                    break;
            }
        }
    }

    private void init(){
        // Registering the listener also makes this view long-clickable.
        this.setOnLongClickListener(this);

        this.inflate(this.getContext(), R.layout.table_header_cell, this);
        this.Text = (TextView)this.findViewById(R.id.table_header_text);
        this.LeftArrow = (ImageView)this.findViewById(R.id.table_header_left_arrow);
        this.LeftArrow.setOnClickListener(this);

        this.RightArrow = (ImageView)this.findViewById(R.id.table_header_right_arrow);
        this.RightArrow.setOnClickListener(this);

        SetShortClickAnimation();
        SetLongClickAnimation();
    }

    public static ViewGroup getParent(View view) {
        return (ViewGroup) view.getParent();
    }

    private void StartLongClickAnimation(){
        SetArrowsVisibility();
        if(this.LeftArrow.getVisibility()==View.VISIBLE) {
            this.LeftArrow.startAnimation(this.ArrowsAnimationLong);
        }
        if(this.RightArrow.getVisibility()==View.VISIBLE){
            this.RightArrow.startAnimation(this.ArrowsAnimationLong);
        }
    }

    private void StartShortClickAnimation(){
        SetArrowsVisibility();
        if(this.LeftArrow.getVisibility()==View.VISIBLE) {
            this.LeftArrow.startAnimation(this.ArrowsAnimationShort);
        }
        if(this.RightArrow.getVisibility()==View.VISIBLE){
            this.RightArrow.startAnimation(this.ArrowsAnimationShort);
        }
    }

    private void SetArrowsVisibility(){
        // Visibility depends on the cell's position among its parent's children. The first cell
        // hides its left arrow, and the last two positions hide the right arrow. E.g. with 5
        // children, index 0 shows only the right arrow, indexes 3 and 4 show only the left, and
        // index 2 shows both. This requires a parent.
        int headerIndex =  getParent(this).indexOfChild(this);
        int headersCount = getParent(this).getChildCount();
        if(headerIndex == 0){
            SetLeftArrowVisibility(GONE);
        } else {
            SetLeftArrowVisibility(VISIBLE);
        }

        if(headerIndex>=headersCount-2){
            SetRightArrowVisibility(GONE);
        } else {
            SetRightArrowVisibility(VISIBLE);
        }
    }

    public void SetLeftArrowVisibility(int visibility) {
        this.LeftArrow.setVisibility(visibility);
    }

    public void SetRightArrowVisibility(int visibility) {
        this.RightArrow.setVisibility(visibility);
    }

    /**
     * The label is refreshed from HeaderText whenever a redraw is requested.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        Text.setText(this.HeaderText);
    }

    /**
     * Played on long press; when it ends both arrows are hidden, so they show only for the
     * animation's duration.
     */
    private void SetLongClickAnimation(){
        this.ArrowsAnimationLong = AnimationUtils.loadAnimation(this.getContext(), R.anim.show_header_arrow);
        this.ArrowsAnimationLong.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                SetLeftArrowVisibility(GONE);
                SetRightArrowVisibility(GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Played after an arrow tap; like the long version, it hides both arrows when it ends.
     */
    private void SetShortClickAnimation(){
        this.ArrowsAnimationShort = AnimationUtils.loadAnimation(this.getContext(), R.anim.show_header_arrow_click);
        this.ArrowsAnimationShort.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                SetLeftArrowVisibility(GONE);
                SetRightArrowVisibility(GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }
}
