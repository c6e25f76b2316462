package cn.ixrira.data.encrypt;

public final class RandKey {
	// Key table: 103 keys of 24 bytes each (contents are a placeholder)
	protected byte ArModule[] = new byte[2472];

	public byte[] getKey(long nSeed) {
		if( nSeed < 0 ) {
			nSeed = -nSeed;
		}
		// Seeds past the table wrap modulo 103 keys; seed 250 picks key 44, bytes 1056 to 1079.
		if( nSeed >= ArModule.length / 24 ) {
			nSeed = nSeed % (long)(ArModule.length / 24);
		}
		// Returns a fresh copy.
		byte[] byData = new byte[24];
		for(int i = 0; i < 24; ++i) {
			byData[i] = ArModule[(int)(24 * nSeed + i)];
		}
		return byData;
	}
	
}
