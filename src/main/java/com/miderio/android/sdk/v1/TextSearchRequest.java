/*
 * Builds a "search" request for typed text by storing fields in the inherited params map under
 * fixed keys; the constructor presets the search type and match mode, and the getters cast the
 * stored values back.
 */
package com.miderio.android.sdk.v1;

public class TextSearchRequest extends Request {
    public final static String METHOD = "search";
    
    public TextSearchRequest() {
        super(METHOD);
        params.put("type", "typing");
        params.put("text_match_type", "optimal");
    }
    
    public String getSearchTerm() {
        return (String) params.get("search_term");
    }
    
    public void setSearchTerm(String value) {
        params.put("search_term", value);
    }
    
    public TextType getTextType() {
        // setTextType stores the enum itself, so this cast holds for values set through it.
        return (TextType) params.get("text_type");
    }
    
    public void setTextType(TextType value) {
        params.put("text_type", value);
    }

    public Integer getRecordsPerPage() {
        return (Integer) params.get("recordsPerPage");
    }

    public void setRecordsPerPage(Integer recordsPerPage) {
        params.put("recordsPerPage", recordsPerPage);
    }

    public Integer getPageNumber() {
        return (Integer) params.get("pageNumber");
    }

    public void setPageNumber(Integer pageNumber) {
        params.put("pageNumber", pageNumber);
    }

    public static enum TextType {
        ALL("all"), TRACK("track"), ARTIST("artist"), ALBUM("album"), LYRICS("lyrics");
        
        private final String value;
        
        private TextType(String value) {
            this.value = value;
        }
        
        @Override
        public String toString() {
            return value;
        }
    }
}
