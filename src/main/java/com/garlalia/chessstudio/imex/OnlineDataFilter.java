/*
 * Decides whether an online game or seek offer is shown, using the static on/off switches of
 * OnlineFilterDialog; a cleared switch hides the items it matches. Games are matched by substrings
 * of their event text and by a "(C)" suffix on player names, while offers are matched by exact
 * category, user and rated values. Any other object is rejected.
 */
package com.garlalia.chessstudio.imex;

import com.garlalia.chessstudio.OnlineFilterDialog;
import com.garlalia.chessstudio.OnlineService;
import com.garlalia.chessstudio.vo.GameVO;
import com.garlalia.chessstudio.vo.OfferVO;

import org.evsavex.framework.Component;
import org.evsavex.framework.Filter;

public class OnlineDataFilter implements Component, Filter {

	public Component getContext() {
		return null;
	}

	public void init() {
		
	}

	public void setContext(Component component) {
		
	}

	/**
	 * Each check returns false as soon as a disabled switch matches, so an item passes only when
	 * no disabled switch applies to it.
	 */
	public boolean accept(Object object) {
		if (object instanceof GameVO){
			GameVO game = (GameVO) object;
			if (! OnlineFilterDialog.filterStandard && game.event.indexOf("Standard") >= 0) return false;
			if (! OnlineFilterDialog.filterBlitz && game.event.indexOf("Blitz") >= 0) return false;
			if (! OnlineFilterDialog.filterLightning && game.event.indexOf("Lightning") >= 0) return false;
			// A game counts as human only when neither player name ends with "(C)"; one computer
			// player makes it a computer game.
			if (! OnlineFilterDialog.filterHuman && ! game.getWhite().endsWith("(C)") && ! game.getBlack().endsWith("(C)")) return false;
			if (! OnlineFilterDialog.filterComputer && (game.getWhite().endsWith("(C)") || game.getBlack().endsWith("(C)"))) return false;
			// The leading space keeps "unrated" from matching, because in "unrated" the letter r
			// follows n, not a space.
			if (! OnlineFilterDialog.filterRated && game.event.indexOf(" rated") >= 0) return false;
			if (! OnlineFilterDialog.filterUnrated && game.event.indexOf("unrated") >= 0) return false;
			return true;
		}else if (object instanceof OfferVO){
			OfferVO offer = (OfferVO) object;
			if (! OnlineFilterDialog.filterBlitz && offer.getCategory().equals("blitz")) return false;
			if (! OnlineFilterDialog.filterStandard && offer.getCategory().equals("standard")) return false;
			if (! OnlineFilterDialog.filterLightning && offer.getCategory().equals(OnlineService.defaultGameType)) return false;
			if (! OnlineFilterDialog.filterHuman && ! offer.getUser().endsWith("(C)")) return false;
			if (! OnlineFilterDialog.filterComputer && offer.getUser().endsWith("(C)")) return false;
			if (! OnlineFilterDialog.filterRated && offer.getRated().equals("rated")) return false;
			if (! OnlineFilterDialog.filterUnrated && offer.getRated().equals("unrated")) return false;
			// Even with every switch on, an offer passes only if its category is standard, blitz
			// or OnlineService.defaultGameType.
			return (offer.getCategory().equals("standard") || offer.getCategory().equals("blitz") || offer.getCategory().equals(OnlineService.defaultGameType));
		}else{
			return false;
		}
	}

}
