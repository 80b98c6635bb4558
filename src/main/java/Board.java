/**
 * Holds the twenty tiles of one game board, each created on construction.
 */
class Board {
	public Tile tiles[] = new Tile[20]; 
	public Board()
	{
	  for(byte i = 0; i < 20; i++)
		  tiles[i] = new Tile();
	}
}
