package standin.server;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The trade stand-in's functions: the one place that maps a trade function id to its handler.
 *
 * How a part adds its functions: in its own class of this package (e.g. TradeStockPart.java),
 * a static register(TradeFunctions f) that puts each id it answers, f.put(3007, TradeStockPart::entrust),
 * each handler taking a TradeRequest and giving a TradeAnswer; then one line in that part's slot
 * of registerParts below (write it on the blank line under the part's comment, so parts merge
 * without touching each other's lines). In a handler:
 * - req.field(name), req.rows(), req.startPosition(): what the page sent;
 * - req.account(): the client logged in for the request (its money(currency), positions,
 *   position(market, code), holder(market), banks; part(name, ...) for the part's own state);
 * - req.service (or f.service() in register): price(market, code), name(market, code) from
 *   market.txt, accounts(), account(client id), and dataFile(name) with TradeService.lines(file)
 *   for the part's own data file beside market.txt (read it in register);
 * - TradeAnswer.ok(msg).head(...).row(...).put(key, value), or TradeAnswer.error(msg).
 * Functions above 3001 are answered only for a client logged in for the request's business (else
 * CODE_NOT_LOGGED_IN if the session has no login, an error answer if only the other business's);
 * putOpen registers one that needs no login.
 */
public class TradeFunctions {

	/** A handler: answers the requests of its function ids. */
	public interface Function {
		TradeAnswer answer(TradeRequest req) throws Exception;
	}

	private final TradeService mService;
	private final Map<Integer, Function> mById = new HashMap<Integer, Function>();
	private final Set<Integer> mOpen = new HashSet<Integer>();

	TradeFunctions(TradeService service) throws java.io.IOException {
		mService = service;
		registerParts();
	}

	/** One line per part. */
	private void registerParts() throws java.io.IOException {
		// login, session and password: TradeLoginPart
		TradeLoginPart.register(this);
		// stock trading
		TradeStockPart.register(this);
		// bank and inner transfers
		TradeTransferPart.register(this);
		// margin trading
		TradeMarginPart.register(this);
		// Shanghai-HK connect
		TradeHgtPart.register(this);
		// fund trading
		TradeFundPart.register(this);
		// OTC products
		TradeOTCPart.register(this);
		// new stocks
		TradeNewStockPart.register(this);
		// pledge and buy-back
		TradePledgePart.register(this);
		// third board
		TradeThirdBoardPart.register(this);
	}

	public TradeService service() {
		return mService;
	}

	/** Answers funcId with f; a second put of the same id is a mistake. */
	public void put(int funcId, Function f) {
		if (mById.put(funcId, f) != null) {
			throw new IllegalStateException("trade function " + funcId + " registered twice");
		}
	}

	/** As put, for a function that is answered without a login. */
	public void putOpen(int funcId, Function f) {
		put(funcId, f);
		mOpen.add(funcId);
	}

	Function get(int funcId) {
		return mById.get(funcId);
	}

	boolean isOpen(int funcId) {
		return mOpen.contains(funcId);
	}
}
