/*
 * Extends the base Control with three more types (delete, exist, if-applied) and a list of
 * document names that a control works on. decodeType, getDescr and getDescrNorm check the three
 * new codes first and hand any other value to the base class, so the base types keep working
 * unchanged.
 */
package clark.multiApply.multiToolEx;

import clark.multiApply.multitool.Control;

import java.util.LinkedList;

public class ControlEx extends Control {
	public static final short DELETE_OP = 6;
	public static final short EXIST_OP = 7;
	public static final short IF_APPLIED_OP = 8;

	/**
	 * Document names as strings; it stays an empty list when the descriptor constructor is used.
	 */
	LinkedList documents = new LinkedList();

	// ======================================================================
	public ControlEx(short type_, String xpath_, String target_, LinkedList documents_) {
		super(type_, xpath_, target_);
		documents = documents_;
	}

	// ======================================================================
	public ControlEx(String descr) {
		super(descr);
	}

	// ======================================================================
	public LinkedList getDocuments() {
		return documents;
	}

	// ======================================================================
	public String getDescrNorm() {
		switch (type) {
		case DELETE_OP:
			return "DELETE";
		case EXIST_OP:
			return "EXIST";
		case IF_APPLIED_OP:
			return "IF_APPLIED";
		default:
			return super.getDescrNorm();
		}
	}

	// ======================================================================
	public String getDescr() {

		switch (type) {
		case DELETE_OP:
			return "DELETE";
		case EXIST_OP:
			return "EXIST";
		case IF_APPLIED_OP:
			return "IF APPLIED";
		default:
			return super.getDescr();
		}
	}

	// ======================================================================
	public static short decodeType(String str) {
		// Names match after trimming and ignoring case, so " delete " gives DELETE_OP; any other
		// name goes to the base decoder.
		str = str.trim();

		if (str.equalsIgnoreCase("IF_APPLIED"))
			return IF_APPLIED_OP;
		else if (str.equalsIgnoreCase("DELETE"))
			return DELETE_OP;
		else if (str.equalsIgnoreCase("EXIST"))
			return EXIST_OP;

		return Control.decodeType(str);
	}
	// ======================================================================
}
