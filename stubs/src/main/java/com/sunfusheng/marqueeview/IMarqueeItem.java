// Stands in for MarqueeView's IMarqueeItem (com.sunfusheng.marqueeview): an item that gives its marquee text.
package com.sunfusheng.marqueeview;

public interface IMarqueeItem {
    CharSequence marqueeMessage();
}
