/*
 * Holds an article's id and title, plus a comparator that orders articles by id or by
 * case-insensitive title, with null entries and null titles placed last.
 */
package com.belrizo.xkcd.whatif;

import java.util.Comparator;

public class WhatifData {
	
	public int id;
	public String name;
	
	public WhatifData(int a_id){
		this(a_id, null);
	}
	public WhatifData(int a_id, String a_name){
		id = a_id;
		name = a_name;
	}
	
	public boolean isComplete(){
		// Complete means a positive id and a non-empty title; WhatifDownloader.isDownloaded
		// requires this as well as the stored file.
		return id > 0 && name != null && name.length() != 0;
	}


    /**
     * A comparator to sort the articles
     */
    public static class WhatifDataComparator implements Comparator<WhatifData> {

        // Comparator
        public static final int SORT_BY_ID = 1;
        public static final int SORT_BY_NAME = 2;
        /**
         * Defaults to SORT_BY_ID; any other unknown value makes compare return 0 for every
         * non-null pair.
         */
        private int sort_by = SORT_BY_ID;

        public WhatifDataComparator(int sort_by){
            super();
            this.sort_by = sort_by;
        }

        @Override
        public int compare(WhatifData A, WhatifData B) {
            if(A != null && B!= null) {
                if(sort_by == SORT_BY_ID){
                    return A.id < B.id ? -1 : A.id > B.id ? 1 : 0;
                } else if(sort_by == SORT_BY_NAME){
                    // Null titles sort after non-null ones and two nulls compare equal, so the
                    // names "b", null, "A" end up ordered "A", "b", null.
                    return A.name != null && B.name != null ?
                            A.name.compareToIgnoreCase(B.name) :
                            (A.name == null ?
                                    (B.name != null ? 1 : 0)
                                    : -1);
                }

            } else if(A == null) {
                return B != null ? 1 : 0;
            } else if(B == null) {
                return -1;
            }
            return 0;
        }
    }
	
	
}
