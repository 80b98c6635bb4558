/**
 * Tracks one level's timing and deals pair ids onto the shared static board. The constructor
 * replaces that board and resets the per-id counts. shuffle then calls nextPairId for each tile,
 * and nextPairId draws from nextRandom until it hits an id used fewer than two times, so twenty
 * tiles get ten pairs.
 */
public class GameState {
	private static int  randomSeed;
	public long         lastTime;
	public  long		elapsedTime;
	public  short       timeLimit;
	public static byte	currentLevel;
	private byte        pairCounts[];
	public final static short timeLimits[] =
	{
			120,
			 110, 
			 100, 
			 90,
			 80, 
			 70, 
			 60
			 
	};
	 
	public static Board board;
	
	public GameState(byte level) 
	{
		board = null;
		board = new Board();
		elapsedTime = 0;
		currentLevel = level;
		// Levels come in threes, so levels 0-2 share timeLimits[0] (120), and level 7 uses
		// timeLimits[2] (100).
		timeLimit    = timeLimits[level / 3];
	    pairCounts   = new byte[10];
	}
	
	public static int nextRandom() {
		if(randomSeed == 0)
			do 
			randomSeed = (int)System.currentTimeMillis();
		    while(randomSeed == 0);
		    // Seed 1000 gives 125000 % 2796203 = 125000. abs keeps a negative remainder from a
		    // wrapped product non-negative.
		    randomSeed    *= 125;
		    randomSeed 	  %= 2796203;
		return Math.abs(randomSeed);
	}
	
	public final short nextPairId()
	{
		boolean found;
		short pairId;
		found = false;
		do
		{
			pairId = (short)(nextRandom() % 10);
			if(pairCounts[pairId] < 2)
			{
				pairCounts[pairId]++;
			    found = true;
			}
		} 
		while(!found);
		return pairId;
    }
	
   public final byte shuffle(Board level)
   { 
	   
		for(byte index = 0; index < 20; index++)
		  board.tiles[index].pairId = (byte)nextPairId();
		
		return 0;
   }
   
   public long updateElapsed(long now)
   {
     elapsedTime += (now - lastTime);
     lastTime     = now;
     return elapsedTime;
   }
   
   public boolean isComplete()  
   {
      short index = 19;
      // scan down from the last tile until a hidden one (state 3) is found
      while(board.tiles[index].state != 3)
      {
        if(index-- <= 0)
          break;
      }
      // Returns true when none of the 20 tiles is still hidden (state 3).
      return (index < 0);
   }  
}
