/* Stand-in for Facebook's LikeView (the real SDK cannot start here): a plain view that keeps its settings. */
package com.facebook.share.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class LikeView extends View {
    /**
     * Each enum here has a single constant, where Facebook's LikeView also has others, such as
     * OPEN_GRAPH or BOX_COUNT.
     */
    public enum ObjectType {PAGE}

    public enum Style {STANDARD}

    public enum AuxiliaryViewPosition {INLINE}

    public enum HorizontalAlignment {LEFT}

    private String objectId;
    private ObjectType objectType;
    private Style style;
    private AuxiliaryViewPosition auxiliaryViewPosition;
    private HorizontalAlignment horizontalAlignment;

    public LikeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setObjectIdAndType(String objectId, ObjectType objectType) {
        this.objectId = objectId;
        this.objectType = objectType;
    }

    public void setLikeViewStyle(Style style) {
        this.style = style;
    }

    public void setAuxiliaryViewPosition(AuxiliaryViewPosition auxiliaryViewPosition) {
        this.auxiliaryViewPosition = auxiliaryViewPosition;
    }

    public void setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }
}
