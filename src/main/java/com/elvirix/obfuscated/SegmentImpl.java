package com.elvirix.obfuscated;

public class SegmentImpl implements Segment {
	private Position start;
	private Position end;
	
	public SegmentImpl(
			double x1,
			double y1,
			double x2,
			double y2
			) {
		start = new Point2(x1, y1);
		end = new Point2(x2, y2);
	}
	
	@Override
	public Position getStart() {
		return start;
	}
	
	@Override
	public Position getEnd() {
		return end;
	}
}
