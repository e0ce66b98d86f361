package com.elvirix.obfuscated;

import java.io.IOException;

/**
 * A packet being assembled from fragments, registered in a FragmentTable.
 * 
 */
public abstract class Fragment {
	private final FragmentTable table;

	private final int id;
	private int code;
	private int flags = 0;
	private int requestId = 0;
	// careful, not normal int
    protected long size = 0;

	public Fragment(FragmentTable parent, int id) {
		this.table = parent;
		this.id = id;
	}

	public void init(int code, int flags, int requestId)
	{
		this.code = code;
		this.flags = flags;
		this.requestId = requestId;
	}
	
	/**
	 * Gets message code for this fragment.
	 * 
	 * @return message code.
	 */
	public int getCode() {
		return code;
	}

	/**
	 * Gets this fragment's id.
	 */
	public int getId() {
		return id;
	}

	/**
	 * Gets logical OR of flags for this fragment. Use hasFlag to read the flags
	 * nicely.
	 *
	 * @return flags.
	 */
	public int getFlags() {
		return flags;
	}

	/**
	 * Checks if a flag is set for this fragment.
	 *
	 * @param flag
	 *            flag.
	 * @return true if the flag is set.
	 */
	public boolean hasFlag(int flag) {
		return (flags & flag) == flag;
	}

	/**
	 * Gets id for request to which this fragment is related to.
	 * 
	 * @return request id
	 */
	public int getRequestId() {
		return requestId;
	}

    public long getSize() {
        return size;
    }

    public final void detach() {
		table.removeFragment(id);
		release();
	}

    public abstract void appendData(byte[] data)
	throws
		IOException;

	/**
	 * Releasing subordinate streams if any.
	 */
	protected abstract void release();

    /**
	 * Returns the collected data as payload.
	 */
	public abstract SliceableInputStream toPayload();
} // end class Fragment
