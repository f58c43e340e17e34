/*
 * Small working replacement for android-spinnerwheel's AbstractWheelAdapter.
 */
package antistatic.spinnerwheel.adapters;

public abstract class AbstractWheelAdapter implements WheelViewAdapter {
}
