/*
 * Contract for passing scroll offsets by id and registering peer listeners.
 */
package ma.car.ti.module.tandemscroll.android;

interface TandemListener {
    void tandemScroll(int id, int offset);
    boolean registerTandemListener(TandemListener listener);
    boolean unregisterTandemListener(TandemListener listener);
}
