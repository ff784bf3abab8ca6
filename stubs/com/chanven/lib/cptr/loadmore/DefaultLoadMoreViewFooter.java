// Stand-in for the cptr pull-to-refresh library (not served by any registry), written from the
// app's calls: the load-more footer the app installs; the app never loads more, so it shows nothing.
package com.chanven.lib.cptr.loadmore;

public class DefaultLoadMoreViewFooter {
}
