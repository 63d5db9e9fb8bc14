/*
 * Keeps a five-entry high-score table, plus settings and profile bytes, in one MIDP record store,
 * mirrored in public arrays. The records use fixed IDs: 1 holds a version byte that must be 2, 2
 * to 6 hold the entry records, 7 the packed scores, 8 the settings and 9 the profile. load reads
 * them all or rebuilds defaults through resetStore. addScore edits the arrays and then rewrites
 * every record through save.
 */
package unnamed;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class ScoreStore
{
	public RecordStore store = null;

	public byte[][] records = new byte[5][7];
	public int[] scores = new int[5];

	public byte[] settings = new byte[4];
	public byte[] profile = new byte[10];

    public ScoreStore()
    {
		try
		{
		    store = RecordStore.openRecordStore("MARSrecord", true);

		    RecordEnumeration enumeration = store.enumerateRecords(null, null, false);

		    // A new store gets one record, {0}; its first byte is not 2, so the next load calls
		    // resetStore to build the full layout.
		    if (enumeration.numRecords() == 0)
		    {
				byte[] aux = {0};
				store.addRecord(aux, 0, aux.length);
		    }

		    enumeration.destroy();
		    store.closeRecordStore();
		}
		catch(Exception ex) {}
    }

    public final void addScore(int new_score, byte[] new_record)
    {
		System.out.println("adding score");

		int rsl = 0;

		// Scans from the bottom slot up for the first score strictly greater than new_score and
		// inserts just below it. If none is greater, the new score goes to slot 0, so equal scores
		// end up below it. If slot 4 is greater, rsl stays 4 and the bottom entry is overwritten.
		// Example: with 90,70,50,30,10 and a new score of 60, the scan stops at slot 1 (70), so 60
		// lands in slot 2 and 50 and 30 shift down.
		for(int z = 4 ; z >= 0 ; --z)
			if(scores[z] > new_score)
			{
			    // insert below the lowest higher score
			    rsl = z < 4 ? z + 1 : z;
			    break;
			}

		System.out.println("1");

		// Moves entries rsl to 3 down one slot and drops the old slot 4; only array references
		// move, the byte arrays are not copied.
		for(int p = 4 ; p > rsl ; --p)
		if(p > 0)
		{
	    	scores[p] = scores[p - 1];
	    	records[p] = records[p - 1];
		}

		scores[rsl] = new_score;
		records[rsl] = new_record;

		System.out.println("2");

		save();
    }

    public final void load()
    {
		try
		{
		    RecordStore store = RecordStore.openRecordStore("MARSrecord", false);
		    // A version byte other than 2 discards everything and writes defaults; any exception
		    // in the catch below does the same.
		    if(store.getRecord(1)[0] != 2){ resetStore(); }
		    else
		    {
				for(int k = 2 ; k < 7 ; ++k)
				{
		    		records[k - 2] = store.getRecord(k);
		    	}

		    	byte[] sc = store.getRecord(7);

		    	for (int l = 0; l < 5; ++l)
		    	{
		    		// Reverses the packing in save: 300 is stored as 2 and 44 and read back as
		    		// 2*128+44.
		    		scores[l] = sc[l * 2] * 128 + sc[l * 2 + 1];
			    }

			    settings = store.getRecord(8);
			    profile = store.getRecord(9);
		    }

			store.closeRecordStore();
		}
		catch (Exception ex)
		{
		    System.out.println("load all: " + ex);

		    resetStore();
		}
    }

    public final void save()
    {
		System.out.println("saving all");
		RecordStore store = null;
		
		try
		{
		    store = RecordStore.openRecordStore("MARSrecord", false);
		    byte[] ver = new byte[1];
		    ver[0] = (byte)2;

		    System.out.println("saving names");
		    store.setRecord(1, ver, 0, ver.length);
		    System.out.println("1");
		    store.setRecord(2, records[0], 0, records[0].length);
		    System.out.println("2");
		    store.setRecord(3, records[1], 0, records[1].length);
		    System.out.println("3");
		    store.setRecord(4, records[2], 0, records[2].length);
		    System.out.println("4");
		    store.setRecord(5, records[3], 0, records[3].length);
		    System.out.println("5");
		    store.setRecord(6, records[4], 0, records[4].length);
		    

		    System.out.println("end saving names");

	      	// each score is stored as two bytes: score / 128 and score % 128
	      	byte[] sc = new byte[scores.length * 2];
	      	for(int l = 0 ; l < scores.length ; ++l)
	      	{
	      		byte b1 = 0, b2 = 0;

				// Example: 300 gives b1 = 2 and b2 = 300 - 256 = 44.
				b1 = (byte)(scores[l] / 128);
				b2 = (byte)(scores[l] - b1 * 128);

				sc[l * 2] = b1;
				sc[l * 2 + 1] = b2;

				System.out.println("save " + l + ": " + scores[l] + " " +
								   "B: " + b1 + " S: " + b2);
	      	}

		    System.out.println("end saving bytes");

	      	store.setRecord(7, sc, 0, sc.length);
	      	store.setRecord(8, settings, 0, settings.length);
	      	store.setRecord(9, profile, 0, profile.length);

	      	System.out.println("all save");
	      	store.closeRecordStore();
		}
		catch(Exception e)
		{
			System.out.println("save all: " + e);

			try
			{
			    store.closeRecordStore();
			}
			catch(Exception ex) {}
		}
    }

    private void resetStore()
    {
		//Ако няма записите създаваме фалшиви
		System.out.println("reset rms");

		try
		{
		    RecordStore.deleteRecordStore("MARSrecord");
		}
		catch(Exception ex){}

		try
		{
		    // Nine empty records are added first so that IDs 1 to 9 exist for the setRecord calls;
		    // a new store numbers its records from 1.
		    RecordStore store = RecordStore.openRecordStore("MARSrecord", true);

	      	store.addRecord(null, 0, 0);
		    store.addRecord(null, 0, 0);
		    store.addRecord(null, 0, 0);
		    store.addRecord(null, 0, 0);
		    store.addRecord(null, 0, 0);
		    store.addRecord(null, 0, 0);
		    store.addRecord(null, 0, 0);
		    store.addRecord(null, 0, 0);
		    store.addRecord(null, 0, 0);

		    byte[] ver = new byte[1];

		    ver[0] = (byte)2;

		    //slot1
		    //verzia
		    store.setRecord(1, ver, 0, ver.length);

		    //slot2,3,4,5,6	- rekordottevm
		    byte[] names = {11, 15, 8, 6, 12};

		    store.setRecord(2, names, 0, names.length);
			store.setRecord(3, names, 0, names.length);
			store.setRecord(4, names, 0, names.length);
			store.setRecord(5, names, 0, names.length);
			store.setRecord(6, names, 0, names.length);

		    //slot7
		    byte[] sc = new byte[scores.length * 2];
		    for (byte l = 0; l < sc.length; sc[l++] = 0) ;

			// All five in-memory entries point at the same names array.
			for(int i = 0 ; i < 5 ; ++i)
			{
			    records[i] = names;
			    scores[i] = 0;
			}

			store.setRecord(7, sc, 0, sc.length);

	      	//slot8
			settings[0] = 60;//sound volume
			settings[1] = 1;//stera bqla
			settings[2] = 0;
			settings[3] = 0;

	  		store.setRecord(8, settings, 0, settings.length);

	  		//slot9
	  		store.setRecord(9, profile, 0, profile.length);

	  		store.closeRecordStore();
		}
		catch (Exception ex)
		{
		    System.out.println("reset rms: " + ex);
		}
    }
}
