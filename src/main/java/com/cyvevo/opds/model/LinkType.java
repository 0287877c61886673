/*
 * Classifies a feed link by its rel value and MIME type. Each constant overrides accept with its
 * own test. valueOf(rel, type) tries the constants in declaration order and returns the first that
 * accepts, so the order settles overlaps. UNKNOWN comes last, accepts anything and serves as the
 * fallback. The int overload turns a stored ordinal back into a constant.
 */
package com.cyvevo.opds.model;

public enum LinkType {

	ACQUISITION {
		@Override
		public boolean accept(String rel, String charsetType) {
			// Ignores rel entirely: any link whose type BookType recognises counts as an
			// acquisition, and because this constant is tried first it wins over every later rule.
			return BookType.getByMimeType(charsetType) != null;
		}
	},
	BUY {
		@Override
		public boolean accept(String rel, String charsetType) {
			return TEXT_BUY.equals(rel);
		}
	},
	FACET {
		@Override
		public boolean accept(String rel, String charsetType) {
			return TEXT_FACET.equals(rel);
		}
	},
	NEXT {
		@Override
		public boolean accept(String rel, String charsetType) {
			return TEXT_NEXT.equals(rel);
		}
	},
	ROOT {
		@Override
		public boolean accept(String rel, String charsetType) {
			return TEXT_ROOT.equals(rel);
		}
	},
	START {
		@Override
		public boolean accept(String rel, String charsetType) {
			return TEXT_START.equals(rel);
		}
	},
	SELF {
		@Override
		public boolean accept(String rel, String charsetType) {
			return TEXT_SELF.equals(rel);
		}
	},
	TERM_SEARCH {
		@Override
		public boolean accept(String rel, String charsetType) {
			// Both search kinds share rel "search" and differ only by a substring of the type, so
			// a null type matches neither.
			return TEXT_SEARCH.equals(rel) && charsetType != null && charsetType.contains(TEXT_APPLICATION_ATOM_XML);
		}
	},
	OPEN_SEARCH {
		@Override
		public boolean accept(String rel, String charsetType) {
			return TEXT_SEARCH.equals(rel) && charsetType != null
					&& charsetType.contains(TEXT_APPLICATION_OPENSEARCH);
		}
	},
	FEED {
		@Override
		public boolean accept(String rel, String charsetType) {
			// Matches on the type alone unless rel is "alternate", and a null rel is allowed. For
			// example, rel "subsection" with "application/atom+xml;profile=opds-catalog" gives
			// FEED, while a rel "search" link of the same type has already matched TERM_SEARCH.
			return charsetType != null
					&& (charsetType.contains(TEXT_PROFILE_OPDS_CATALOG) || charsetType
							.contains(TEXT_APPLICATION_ATOM_XML)) && (rel == null || !rel.equals(TEXT_ALTERNATE));
		}
	},
	IMAGE {
		@Override
		public boolean accept(String rel, String charsetType) {
			// The comparison starts from the constant, so a null rel gives false instead of
			// throwing.
			return (TEXT_IMAGE[0].equals(rel) || TEXT_IMAGE[1].equals(rel) || TEXT_IMAGE[2].equals(rel))
					&& ImageType.getByMimeType(charsetType) != null;
		}
	},
	THUMBNAIL {
		@Override
		public boolean accept(String rel, String charsetType) {
			return (TEXT_THUMBNAIL[0].equals(rel) || TEXT_THUMBNAIL[1].equals(rel) || TEXT_THUMBNAIL[2].equals(rel))
					&& ImageType.getByMimeType(charsetType) != null;
		}
	},
	HTML {
		@Override
		public boolean accept(String rel, String charsetType) {
			// Uses exact equality, so "text/html; charset=utf-8" does not match.
			return charsetType != null && TEXT_TEXT_HTML.equals(charsetType);
		}
	},
	UNKNOWN;

	/**
	 * Only UNKNOWN uses this default, because every other constant overrides it.
	 */
	public boolean accept(String rel, String charsetType) {
		return true;
	}

	private static final String TEXT_BUY = "http://opds-spec.org/acquisition/buy";
	private static final String TEXT_FACET = "http://www.feedbooks.com/opds/facet";
	private static final String TEXT_NEXT = "next";
	private static final String TEXT_ROOT = "root";
	private static final String TEXT_START = "start";
	private static final String TEXT_SELF = "self";
	private static final String TEXT_SEARCH = "search";
	private static final String TEXT_APPLICATION_OPENSEARCH = "application/opensearchdescription+xml";
	private static final String TEXT_APPLICATION_ATOM_XML = "application/atom+xml";
	private static final String TEXT_ALTERNATE = "alternate";
	private static final String TEXT_PROFILE_OPDS_CATALOG = "profile=opds-catalog";
	private static final String[] TEXT_IMAGE = { "http://opds-spec.org/image", "x-stanza-cover-image",
			"http://opds-spec.org/cover" };
	private static final String[] TEXT_THUMBNAIL = { "http://opds-spec.org/image/thumbnail",
			"x-stanza-cover-image-thumbnail", "http://opds-spec.org/thumbnail" };
	private static final String TEXT_TEXT_HTML = "text/html";

	public static LinkType valueOf(String rel, String charsetType) {
		for (LinkType linkType : values()) {
			if (linkType.accept(rel, charsetType))
				return linkType;
		}
		return UNKNOWN;
	}

	/**
	 * Any ordinal outside the range, negative or too large, yields UNKNOWN instead of an
	 * exception.
	 */
	public static LinkType valueOf(int ordinal) {
		if (ordinal < 0 || ordinal >= values().length)
			return UNKNOWN;
		return values()[ordinal];
	}

}
