/*
 * Draws an animated on/off toggle by hand: a pill-shaped track in the on or off colour, a white
 * inner pill that shrinks away when on, and a round knob with a drop shadow. onSizeChanged derives
 * all geometry from the view size. onDraw lowers the sAnim and bAnim counters each frame and
 * redraws until both reach 0. A tap in ON or OFF moves to the matching in-between state (ON2 or
 * OFF2) and calls the state listener, whose default finishes the move through toggleSwitch(int).
 * The difference state - lastState then picks the knob's path. Only isOpened survives saved
 * instance state.
 */
package com.norlenia.ubackup.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

/**
 * 自定义Switch
 */

public class Switch extends View{

    //switch的尺寸
    private int mWidth;
    private int mHeight;
    private float sHeight;
    private float sWidth;
    private float sCenterX;
    private float sCenterY;

    private final Paint paint = new Paint();
    private final Path sPath = new Path();
    private final Path bPath = new Path();
    private final RectF bRectF = new RectF();

    private float sTop;
    private float sLeft;
    private float sRight;
    private float sBottom;
    private float sScale;

    private float bTop;
    private float bLeft;
    private float bRight;
    private float bBottom;
    private float bWidth;
    private float bRadius;
    private float bStrokeWidth;
    private float bOffset;

    private float bOnLeftX;
    private float bOn2LeftX;
    private float bOffLeftX;
    private float bOff2LeftX;

    /**
     * Animation counters for the track fill (sAnim) and the knob (bAnim): set to 1 when a move
     * starts, run down to 0 by onDraw.
     */
    private float sAnim;
    private float bAnim;
    private final AccelerateInterpolator aInterpolator = new AccelerateInterpolator(2f);

    private float shadowHeight;
    private RadialGradient shadowGradient;

    /**
     * Ordered so that state - lastState gives direction and distance: OFF (1) and ON (4) are
     * resting states, and OFF2 and ON2 sit between them while a tap is handled.
     */
    public static final int STATE_SWITCH_OFF=1;
    public static final int STATE_SWITCH_OFF2=2;
    public static final int STATE_SWITCH_ON2=3;
    public static final int STATE_SWITCH_ON=4;

    private int state = STATE_SWITCH_OFF;
    private int lastState = state;

    private boolean isOpened = false;

    private int openColor = 0xFF65BEE7;
    private int offColor = 0xFFD7D7D7;

    public boolean isEnable=true;

    public Switch(Context context) {
        this(context, null);
    }
    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);

        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Takes the offered sizes whatever the measure mode, so with wrap_content the switch fills
        // what the parent offers.
        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        mWidth=w;
        mHeight=h;

        // The track uses the top 91% of the height; the rest is the shadow offset. Example for
        // 100x50: sBottom 45.5, shadowHeight 4.5, knob width 45.5, bRadius about 21.61,
        // bStrokeWidth about 2.28, bOnLeftX 54.5, sScale 0.95.
        sTop=0;
        sLeft=0;
        sRight = mWidth;
        sBottom = mHeight*0.91f;
        sWidth=sRight-sLeft;
        sHeight=sBottom-sTop;
        sCenterX=(sRight+sLeft)/2;
        sCenterY=(sBottom+sTop)/2;
        shadowHeight = mHeight-sBottom;

        bTop = 0;
        bLeft = 0;
        bRight = bBottom = sBottom;
        bWidth = bRight-bLeft;
        bRadius = (sBottom-sTop)/2*.95f;
        bOffset = bRadius*.2f;
        bStrokeWidth = ((sBottom-sTop)/2-bRadius)*2;

        bOnLeftX = sWidth - bWidth;
        bOn2LeftX = bOnLeftX-bOffset;
        bOffLeftX = 0;
        bOff2LeftX = 0;

        // At this scale the inner white pill is bStrokeWidth shorter than the track, leaving a rim
        // of track colour around it.
        sScale = 1-bStrokeWidth/sHeight;

        sPath.reset();
        // Two half-circle arcs on squares of side sBottom, one at each end, are joined by close()
        // to form the pill.
        RectF rectF=new RectF(sLeft, sTop, sBottom, sBottom);
        sPath.arcTo(rectF, 90, 180);
        rectF.left = sRight-sBottom;
        rectF.right = sRight;
        sPath.arcTo(rectF, 270, 180);
        sPath.close();

        bRectF.left=bLeft;
        bRectF.right=bRight;
        bRectF.top=bTop+bStrokeWidth/2;
        bRectF.bottom=bBottom-bStrokeWidth/2;

        shadowGradient = new RadialGradient(bWidth / 2f, bWidth / 2f, bWidth / 2f, 0xFF000000, 0, Shader.TileMode.CLAMP);

    }

    /**
     * Builds the knob from a fixed left half-circle and a right half-circle shifted by bOffset *
     * p. p = 0 gives a circle; p = 1 stretches it by bOffset, 20% of the radius.
     */
    private void calcBPath(float p){
        bPath.reset();
        bRectF.left=bLeft+bStrokeWidth/2;
        bRectF.right=bRight-bStrokeWidth/2;
        bPath.arcTo(bRectF, 90, 180);

        bRectF.left = bLeft+bOffset*p+bStrokeWidth/2;
        bRectF.right = bRight+bOffset*p-bStrokeWidth/2;
        bPath.arcTo(bRectF, 270, 180);
        bPath.close();
    }

    /**
     * Returns the knob's x offset between the rest positions chosen by state - lastState, with p
     * running from 1 at the start to 0 at the end. Example: a tap from OFF passes OFF2 and lands
     * on ON, so 4 - 2 = 2, and the knob moves from bOff2LeftX at p = 1 to bOnLeftX at p = 0. A
     * difference of 0 returns 0.
     */
    private float calcBTranslate(float p) {
        float l = 0;
        int wich = state - lastState;
        switch (wich) {
            case -3:
                l = bOffLeftX+(bOnLeftX-bOffLeftX)*p;
                break;

            case -2:
                if (state == STATE_SWITCH_OFF) {
                    l = bOffLeftX +(bOn2LeftX-bOffLeftX)*p;
                } else if (state == STATE_SWITCH_OFF2){
                    l = bOff2LeftX +(bOnLeftX-bOff2LeftX)*p;
                }
                break;

            case -1:
                if (state == STATE_SWITCH_ON2) {
                    l = bOn2LeftX +(bOnLeftX-bOn2LeftX)*p;
                } else if (state == STATE_SWITCH_OFF){
                    l = bOffLeftX +(bOff2LeftX-bOffLeftX)*p;
                }
                break;

            case 1:
                if (state == STATE_SWITCH_OFF2) {
                    l = bOff2LeftX - (bOff2LeftX - bOffLeftX) * p;
                } else if (state == STATE_SWITCH_ON){
                    l = bOnLeftX -(bOnLeftX-bOn2LeftX)*p;
                }
                break;

            case 2:
                if (state == STATE_SWITCH_ON) {
                    l = bOnLeftX -(bOnLeftX-bOff2LeftX)*p;
                } else if (state == STATE_SWITCH_ON){
                    l = bOn2LeftX -(bOn2LeftX-bOffLeftX)*p;
                }
                break;

            case 3:
                l = bOnLeftX - (bOnLeftX-bOffLeftX)*p;
                break;

            default:
                break;
        }

        return l-bOffLeftX;
    }

    public void setOffColor(int color){
        offColor = color;
    }
    public void setOpenColor(int color){
        openColor = color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setAntiAlias(true);

        boolean isOn = state == STATE_SWITCH_ON || state == STATE_SWITCH_ON2;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(isOn ? openColor : offColor);

        canvas.drawPath(sPath, paint);

        // Each frame lowers both counters by 0.1 before drawing, so a move lasts about ten frames.
        // The factor-2 interpolator raises t to the fourth power, so p falls quickly at first and
        // slowly near the end.
        sAnim = sAnim-0.1f>0?sAnim-0.1f:0;
        bAnim = bAnim-0.1f>0?bAnim-0.1f:0;

        float dsAnim = aInterpolator.getInterpolation(sAnim);
        float dbAnim = aInterpolator.getInterpolation(bAnim);

        //以白色的/S/的大小为基准，从1缩小到h/H，然后恢复到1
        float s = sScale*(isOn?dsAnim:1-dsAnim);
        //以白色的/S/为中心点，然后偏移得到半边白色的/S/
        float delta = (bOnLeftX+bRadius-sCenterX)*(isOn?1-dsAnim:dsAnim);

        //画半边白色的/S/
        canvas.save();
        // When on, the pivot ends at the knob's on position, so the white pill shrinks into the
        // knob; when off, the pivot ends at the track centre as the pill grows back to sScale.
        canvas.scale(s, s, sCenterX+delta, sCenterY);
        paint.setColor(0xFFFFFFFF);
        canvas.drawPath(sPath, paint);
        canvas.restore();

        //画小球的阴影
        canvas.save();
        // The shadow pass sits shadowHeight lower than the knob; the later translate by
        // -shadowHeight undoes that offset for the knob face.
        canvas.translate(calcBTranslate(dbAnim), shadowHeight);

        boolean isState2 = state==STATE_SWITCH_OFF2 || state==STATE_SWITCH_ON2;
        // In OFF2 and ON2 the stretch is inverted, so the knob widens while bAnim runs down and
        // narrows again once a resting state is reached.
        if (isState2) dbAnim = 1-dbAnim;

        calcBPath(dbAnim);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF333333);
        paint.setShader(shadowGradient);

        canvas.drawPath(bPath, paint);
        paint.setShader(null);

        canvas.translate(0, -shadowHeight);
        // The face is drawn at 98% around the knob centre so the shadow shows at its edge.
        canvas.scale(0.98f, 0.98f, bWidth/2, bWidth/2);

        //画小球
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFFFFF);
        canvas.drawPath(bPath, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(bStrokeWidth*.5f);
        paint.setColor(isOn?openColor:offColor);
        canvas.drawPath(bPath, paint);
        canvas.restore();
        paint.reset();

        if (sAnim>0 || bAnim>0){
            invalidate();
        }
    }
    public void setEnable(boolean enable){
        this.isEnable=enable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnable){
            return super.onTouchEvent(event);
        }else {
            if (state == STATE_SWITCH_ON || state == STATE_SWITCH_OFF) {
                // Taps count only in a resting state and when at least one counter has reached 0.
                if (sAnim * bAnim == 0) {
                    switch (event.getAction()) {
                        // A down event is consumed so that the up event arrives.
                        case MotionEvent.ACTION_DOWN:
                            return true;
                        case MotionEvent.ACTION_UP:
                            // refreshState sets lastState again, so it ends as the resting state
                            // the tap started from; toggleSwitch(int) compares against it to
                            // decide whether the track animation starts.
                            lastState = state;
                            if (state == STATE_SWITCH_OFF) {
                                refreshState(STATE_SWITCH_OFF2);
                            } else if (state == STATE_SWITCH_ON) {
                                refreshState(STATE_SWITCH_ON2);
                            }

                            bAnim = 1f;
                            invalidate();

                            if (state == STATE_SWITCH_OFF2) {
                                // The listener sees the switch in OFF2 or ON2. With the default
                                // listener, the move on to ON or OFF happens inside this call.
                                listener.toggleToOn(this);
                            } else if (state == STATE_SWITCH_ON2) {
                                listener.toggleToOff(this);
                            }

                            break;

                        default:
                            break;
                    }
                }
            }
            return super.onTouchEvent(event);
        }
    }

    /**
     * Records the previous state for calcBTranslate and requests a redraw through postInvalidate,
     * which may be called off the UI thread.
     */
    private void refreshState(int sw) {
        if (!isOpened && sw == STATE_SWITCH_ON){
            isOpened = true;
        }else if (isOpened && sw == STATE_SWITCH_OFF){
            isOpened = false;
        }
        lastState = state;
        state = sw;
        postInvalidate();
    }

    public boolean isOpened(){
        return isOpened;
    }


    /**
     * Sets the resting state directly without starting either counter.
     */
    public void setOpened(boolean on) {
        refreshState(on ? STATE_SWITCH_ON : STATE_SWITCH_OFF);
    }

    /**
     * isOpened changes at once, but the state and its animation follow 300 ms later through the
     * view's message queue.
     */
    public void toggleSwitch(final boolean on) {
        isOpened = on;
        postDelayed(new Runnable() {
            @Override
            public void run() {
                Switch.this.toggleSwitch(on ? STATE_SWITCH_ON : STATE_SWITCH_OFF);
            }
        }, 300);
    }

    /**
     * Accepts only ON or OFF. The track animation starts only when lastState lies on the other
     * side; the knob animation always restarts.
     */
    private synchronized void toggleSwitch(int sw){
        if (sw == STATE_SWITCH_ON || sw == STATE_SWITCH_OFF) {
            if ((sw == STATE_SWITCH_ON && (lastState==STATE_SWITCH_OFF || lastState==STATE_SWITCH_OFF2))
                || (sw == STATE_SWITCH_OFF && (lastState==STATE_SWITCH_ON || lastState==STATE_SWITCH_ON2))) {
                sAnim = 1f;
            }
            bAnim = 1f;
            refreshState(sw);
        }
    }

    /**
     * Finishes a tap by moving on to ON or OFF with animation. A replacement listener takes over
     * this step, and taps are ignored until the switch leaves OFF2 or ON2.
     */
    private OnStateChangedListener listener = new OnStateChangedListener() {

        @Override
        public void toggleToOn(View view) {
            Switch.this.toggleSwitch(STATE_SWITCH_ON);
        }

        @Override
        public void toggleToOff(View view) {
            Switch.this.toggleSwitch(STATE_SWITCH_OFF);
        }
    };

    public void setOnStateChangedListener(OnStateChangedListener listener){
        if (listener != null){
            this.listener = listener;
        }else {
            throw new IllegalArgumentException("empty listener");
        }
    }

    public interface OnStateChangedListener{
        void toggleToOn(View view);
        void toggleToOff(View view);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.isOpened = isOpened;
        return ss;
    }
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast expects the SavedState built above; the switch returns straight to ON or OFF,
        // with lastState left unchanged and no counter running.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        this.isOpened = ss.isOpened;
        this.state = isOpened?STATE_SWITCH_ON:STATE_SWITCH_OFF;
    }

    static final class SavedState extends BaseSavedState {
        private boolean isOpened;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // isOpened travels as an int, 1 for true and 0 for false, read after the superclass
            // data in the order writeToParcel wrote it.
            this.isOpened = 1 == in.readInt();
        }
        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(isOpened ? 1 : 0);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
