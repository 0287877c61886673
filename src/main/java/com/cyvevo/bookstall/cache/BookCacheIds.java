/*
 * Keeps a sliding window of book ids for a list of book_total positions in a fixed ring buffer, so
 * the window can move without shifting the array. Positions book_bgn..book_end map to slots from
 * data_bgn onward and wrap at the array end. Callers report the visible range with
 * setVisibleRange, build requests with makeInitialBookRequest or makeBookRequest, and hand results
 * back to setBooks. data_version rises on every reset, so results from an older request are
 * dropped.
 */
package com.cyvevo.bookstall.cache;

import com.cyvevo.bookshelf.lib.SortFilterState;
import com.cyvevo.bookstall.info.ObtainBook;
import com.cyvevo.bookstall.interfaces.ContentContext;

import java.util.Arrays;

public final class BookCacheIds{
	/**
	 * Marks an empty slot, and is what get returns for any position outside the window.
	 */
	public final static long INVALIDE_ID = -1;
	private final long[] data_ids;
	/**
	 * Margin in positions: a new window starts two margins before the first visible row, and the
	 * re-request bounds are placed one margin from the window.
	 */
	private final int rqst_delta;
	private int data_version;
	private int book_total;
	private int book_bgn;
	private int book_end;
	private int data_bgn;
	private int data_end;
	private int vsbl_bgn;
	private int vsbl_end;
	private int rqst_bgn;
	private int rqst_end;
	private boolean is_down;
	public final ContentContext contentContext;
	public BookCacheIds(ContentContext objHolder){
		contentContext = objHolder;
		data_ids=new long[1000];
		rqst_delta=250;
		book_total = -1;
		}
	public int getVersion(){return data_version;}
	private void verifyIntegrity(){
		}
	synchronized
	private void initialize(int total){
		data_version++;
		book_total = total;
		book_bgn   = book_end = data_bgn = data_end = 0;
		vsbl_bgn   = vsbl_end = rqst_bgn = rqst_end = 0;
		Arrays.fill(data_ids,INVALIDE_ID);
		verifyIntegrity();
		}
	public void shutdown(){
		if(!is_down){
			initialize(-1);
			is_down = true;
			}
		}
	/** invalidates the cached ids */
	public void reset(){
		// Skipped when the total is already unknown, so repeated resets do not keep bumping the
		// version.
		if(!is_down && book_total >= 0){
			initialize(-1);
			}
		}
	public void setBooksTotal(int total){
		if(is_down) throw new IllegalStateException("book cache is down");
		// Passing the same total keeps the cached ids and the version; only a change clears them.
		if(total != book_total){
			if(total < 0) throw new IllegalArgumentException("negative amount of books");
			initialize(total);
			}
		}
	public int getStartVisible(){return vsbl_bgn;}
	public int getEndVisible(){return vsbl_end;}
	
	synchronized
	public long get(int position){
		long b_id = INVALIDE_ID;
		if(position >= book_bgn && position < book_end){
			// Example: data_bgn=900, book_bgn=100, position=250 gives idx=1050, which wraps to
			// slot 50.
			int idx=data_bgn+position-book_bgn;
			if(idx>=data_ids.length) idx-=data_ids.length;
			b_id = data_ids[idx];
			}
		return b_id;
		}
	
	private int fixupDataIdx(int dataIdx){
		// Maps any index into 0..length-1. Example: -10 becomes -10+1000=990, and -1500 becomes
		// -1500+2000=500.
		if(dataIdx < 0) dataIdx+=(1-dataIdx/data_ids.length)*data_ids.length;
		return dataIdx % data_ids.length;
		}
	
	public void setBooks(ObtainBook src){
		// Results built under an earlier version belong to a discarded window and are ignored.
		if(is_down || data_version != src.version) return;
		if(src.initialize){
			// An initial result replaces the whole cache and becomes the window. It may hold at
			// most 998 ids and never more than the total.
			if(src.size > data_ids.length-2 || src.size > src.result_total_books) throw new IllegalArgumentException();
			initialize(src.result_total_books);
			synchronized (this) { 
				book_bgn = src.offset;
				book_end = book_bgn+src.size;
				data_end = src.size;
				}
			}
		int at = src.offset;
		int sz = src.size;
		long[]list_ids = src.result_books_ids;
		if(sz!=0 && list_ids!=null){
			if(at < 0 || at > book_total || sz < 0 || sz > list_ids.length || at+sz > book_total) throw new IllegalArgumentException("at="+at+" book_total="+book_total+" size="+sz+" books_ids.length="+list_ids.length+" at+size="+(at+sz)+" book_total="+book_total);
			// Skips ids before the window and trims ids past its end, so only positions in
			// [book_bgn, book_end) are written.
			int idx=0; if(at < book_bgn){idx=book_bgn-at; sz-=idx; at=book_bgn;}
			if(at+sz > book_end) sz = book_end-at;
			if(sz > 0 && idx < list_ids.length){
				verifyIntegrity();
				int dat=at-book_bgn+data_bgn;
				dat=fixupDataIdx(dat);
				int len=data_ids.length-dat;
				// A run that crosses the array end is split. Example: dat=990 and sz=20 puts 10
				// ids in slots 990..999 and 10 ids in slots 0..9.
				if(sz<=len) System.arraycopy(list_ids, idx, data_ids, dat, sz);
				else{System.arraycopy(list_ids, idx, data_ids, dat, len); System.arraycopy(list_ids, idx+len, data_ids, 0, sz-len);}
				verifyIntegrity();
				}
			}
		}
	/** @return true if the visible range has left the requested range */
	public boolean setVisibleRange(int first, int last){
		if(is_down) throw new IllegalStateException("book cache is down");
		boolean need_request=false;
		if(first!=vsbl_bgn || last!=vsbl_end){
			if(first<0 || last<first) throw new IllegalArgumentException();
			if(last>book_total) last=book_total;
			if(last < 0) last=0;
			vsbl_bgn=first; vsbl_end=last;
			// A new request is due once either visible end falls outside [rqst_bgn, rqst_end).
			if(vsbl_bgn < rqst_bgn || vsbl_bgn >= rqst_end || vsbl_end < rqst_bgn || vsbl_end >= rqst_end) need_request = true;
			}
		return need_request;
		}
	public ObtainBook makeInitialBookRequest(SortFilterState sortFilter){
		initialize(-1);
		// Asks for the first 998 ids under the fresh version, flagged so the result initializes
		// the cache.
		return new ObtainBook(data_version, true, contentContext, sortFilter, 0, data_ids.length-2);
		}
	
	private void clearBetween(int o1, int o2){
		if(o1==o2) return;
		// Clears the slots of the positions between o1 and o2, in either order, using the current
		// window mapping. The loop runs twice when those slots wrap past the array end.
		if(o1 > o2){int tmp=o1; o1=o2; o2=tmp;}
		int dat=o1-book_bgn+data_bgn;
		dat=fixupDataIdx(dat);
		int len=o2-o1;
		int room=data_ids.length-dat;
		if(len <= room) 
			for(int i=dat; i<dat+len;              i++)  data_ids[i]=INVALIDE_ID;
		else{
			for(int i=dat; i<dat+room; i++)  data_ids[i]=INVALIDE_ID;
			for(int i=0; i<len-room;   i++)  data_ids[i]=INVALIDE_ID;
			}
		}
	public
	ObtainBook makeBookRequest(SortFilterState sortFilter){ 
		ObtainBook request = null;
		if(book_total > 0){
			// Example: vsbl_bgn=1200 with 5000 books gives the window 700..1698.
			int beg=vsbl_bgn-rqst_delta*2;
			if(beg < 0) beg=0;
			int end=beg+data_ids.length-2;
			if(end > book_total) end=book_total;
			if(end < 0) end=0;
			int dat=beg-book_bgn;
			// No request is made while the window would not move and both visible ends lie
			// strictly inside the request range.
			if(dat == 0 && vsbl_bgn > rqst_bgn && vsbl_bgn < rqst_end && vsbl_end > rqst_bgn && vsbl_end < rqst_end) return request;
			int at=0;
			int sz=0;
			synchronized (this){
				verifyIntegrity();
				// When the old and new windows overlap, only the slots that change meaning are
				// cleared; otherwise every slot is cleared.
				if(end > book_bgn && beg < book_end){
					clearBetween(beg, book_bgn);
					clearBetween(end, book_end);
					}
				else Arrays.fill(data_ids,INVALIDE_ID);
				book_bgn=beg;
				book_end=end;
				rqst_bgn=Math.min(vsbl_bgn-rqst_delta, book_bgn+rqst_delta);
				rqst_end=Math.max(vsbl_end+rqst_delta, book_end-rqst_delta);
				
				// Moves the ring start by the same shift as the window, so ids that stay in the
				// window keep their slots.
				data_bgn=fixupDataIdx(data_bgn+dat); 
				data_end=fixupDataIdx(data_bgn+end-beg);
				verifyIntegrity();
				
				// A backward move asks for the newly exposed leading positions, at most -dat of
				// them. A forward move asks for up to dat ids starting dat positions before the
				// new end.
				if(dat < 0){
					at=book_bgn;
					sz=book_end-book_bgn;
					if(sz > -dat) sz =-dat; // dat is negative
					} 
				else{   at=book_end-dat;
					sz=book_total-at;
					if(sz > dat)  sz = dat;
					}
				}
			if(sz > 0){
				request = new ObtainBook(data_version, false, contentContext, sortFilter, at, sz);
				}
			}
		return request;
		}
	/**
	 * Copy of the whole ring in storage order, not in position order.
	 */
	public long[] getSnapshotBooksIds(){long[]t=data_ids;if(t==null)return null;else{long[]i=new long[t.length];System.arraycopy(t, 0, i, 0, t.length);return i;}}
	}
