/*
 * A low-priority daemon thread that every two seconds reads the JVM's free and total heap and
 * writes the used amount onto the given button while it is visible. The loop runs until another
 * thread sets isAlive to false.
 */
package clark.editor;

/**
 *
 * This special daemon updates info about the current JVM Used Memory settings and displays it
 * in the special button.
 *
 */
public class MemoryMonitor extends Thread {
    private javax.swing.JButton monitor;
    public boolean isAlive;

    public MemoryMonitor(javax.swing.JButton mon) {
        monitor = mon;
        this.setPriority(Thread.MIN_PRIORITY);
        this.setDaemon(true);
        isAlive = true;
    }

    private void setData() {
        long freeM = Runtime.getRuntime().freeMemory() / 1024;
        long totalM = Runtime.getRuntime().totalMemory() / 1024;
        long used = totalM - freeM;
        String text;

        // Used is in kilobytes, so 20480 shows " 20 Mb" and 9000 shows " 9000 Kb".
        if (used > 10000) {
            text = " " + (used / 1024) + " Mb";
        } else {
            text = " " + used + " Kb";
        }

        if (monitor.isVisible()) {
            synchronized (text) {
                monitor.setText(text);
            }
        }
    }

    public void run() {
        while (true) {
            if (isAlive == false)
                break;

            setData();
            try {
                sleep(2000);
            } catch (Exception e) {
            }
        }
    }
}
