/*
 * Callback a WheelView uses to report its value changing from old to new.
 */
package hsl.p2pipcam.component.wheelview;

public interface OnWheelChangedListener {
    
    //滑轮滚到改变
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
