class Tile {
	// 3 marks a tile that is still hidden
	public byte state = 3;
	/**
	 * Two tiles share each pairId, ranging 0..9. Matching tiles are compared by this value.
	 */
	public byte pairId;
	public Tile()
	{
	}
}
