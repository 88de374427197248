/*
 * The androidx class extends ViewGroup, not RelativeLayout.
 */
package androidx.constraintlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 替身（stand-in）：androidx 的 ConstraintLayout（只在 Google 的仓库里）。一个普通的 RelativeLayout，
 * 好让布局能放它、代码能转成它；app:layout_constraint* 这些约束它不读，子视图用 RelativeLayout 的规则摆放。
 */
public class ConstraintLayout extends RelativeLayout {

    public ConstraintLayout(Context context) {
        super(context);
    }

    public ConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
