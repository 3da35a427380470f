// Stand-in for the BluetoothKit library: called members only.
package com.inuker.bluetooth.library.search;

public class SearchRequest {
    private final int duration;
    private final int times;

    private SearchRequest(int duration, int times) {
        this.duration = duration;
        this.times = times;
    }

    public long getTotalDuration() {
        return (long) duration * times;
    }

    public static class a_2 {
        private int duration = 10000;
        private int times = 1;

        public a_2 a(int duration, int times) {
            this.duration = duration;
            this.times = times;
            return this;
        }

        public a_2 a(int duration) {
            return a(duration, 1);
        }

        public SearchRequest a() {
            return new SearchRequest(duration, times);
        }
    }
}
