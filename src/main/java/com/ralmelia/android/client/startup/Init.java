/*
 * Fills an AbstractInit subclass with a fixed catalogue of place categories and their icon images,
 * all during construction. The constructor first makes ninety loadCategoryLabel calls: the same
 * eighteen CategoryLabel objects under each of five locale keys ("", "ko", "ja", "zh-Hans",
 * "zh-Hant"). It then makes eighteen loadImage calls, each pairing an icon path with a bitmap file
 * name. The two halves are tied by the icon path string: every path a label carries appears
 * exactly once as the first argument of a loadImage call, and every image registered is used by at
 * least one label. Nothing is read from outside the class, so the data is the same on every run
 * and constructing an Init is the only call needed.
 */
package com.ralmelia.android.client.startup;

import com.ralmelia.android.client.data.CategoryLabel;

/**
 * Declares no fields or methods of its own; all of its data goes through the inherited
 * loadCategoryLabel and loadImage methods.
 */
public class Init extends AbstractInit {
	/**
	 * Java runs the AbstractInit constructor before the first statement here, so whatever state
	 * the two load methods write into is already set up when these calls begin.
	 */
	public Init() {
        // First group, under the empty locale key. Every one of the ninety label calls uses the
        // same argument layout: a numeric id, the string "NCI", an English display name, null, an
        // icon path and a negative int. Within a group the eighteen ids are all distinct, running
        // from 265 to 990, but they are not listed in sorted order.
        this.loadCategoryLabel("",new CategoryLabel(293, "NCI", "Bars & Nightclubs", null, "images/icons/BarsNightClubs.png", -271295));
        this.loadCategoryLabel("",new CategoryLabel(300, "NCI", "Movies", null, "images/icons/MoviesEntertainment.png", -939490));
        // The last argument is not unique per category. The value -271295 here is also used by
        // Bars & Nightclubs and Services. Four other values are each shared by two categories, for
        // example -11457153 by Gas Stations and Transportation, and -5497296 by Kids & Pets and
        // Coffee Shops.
        this.loadCategoryLabel("",new CategoryLabel(382, "NCI", "Taxis", null, "images/icons/icon-taxis.png", -271295));
        // Id 990 is the only one outside the 265 to 406 span of the other ids. Its icon is also
        // the only one under images/experiences rather than images/icons.
        this.loadCategoryLabel("",new CategoryLabel(990, "NCI", "Wikidelic", null, "images/experiences/wikipedia/wiki-cat-icon.png", -14206842));
        this.loadCategoryLabel("",new CategoryLabel(312, "NCI", "Banks", null, "images/icons/Banks.png", -9978555));
        this.loadCategoryLabel("",new CategoryLabel(383, "NCI", "Hotels & Travel", null, "images/icons/OnVacation.png", -3204254));
        this.loadCategoryLabel("",new CategoryLabel(321, "NCI", "Shopping", null, "images/icons/Shopping.png", -4664862));
        this.loadCategoryLabel("",new CategoryLabel(373, "NCI", "Gas Stations", null, "images/icons/GasStations.png", -11457153));
        this.loadCategoryLabel("",new CategoryLabel(313, "NCI", "Groceries & Essentials", null, "images/icons/GroceriesEssentials.png", -16737715));
        // An icon file name need not match its display name. Services points at
        // Establishments.png, Health & Beauty uses LookingGood.png, and Sports & Recreation uses
        // OutdoorFun.png.
        this.loadCategoryLabel("",new CategoryLabel(406, "NCI", "Services", null, "images/icons/Establishments.png", -271295));
        this.loadCategoryLabel("",new CategoryLabel(335, "NCI", "Health & Beauty", null, "images/icons/LookingGood.png", -13126174));
        this.loadCategoryLabel("",new CategoryLabel(345, "NCI", "Arts & Culture", null, "images/icons/ArtsEntertainment.png", -14206842));
        this.loadCategoryLabel("",new CategoryLabel(398, "NCI", "Kids & Pets", null, "images/icons/KidsPets.png", -5497296));
        this.loadCategoryLabel("",new CategoryLabel(355, "NCI", "Sports & Recreation", null, "images/icons/OutdoorFun.png", -6528600));
        this.loadCategoryLabel("",new CategoryLabel(372, "NCI", "Transportation", null, "images/icons/icon-transportation.png", -11457153));
        // Restaurants and Hotels & Travel share the last argument -3204254 but have different ids
        // and icons, so categories have to be told apart by id, not by that number.
        this.loadCategoryLabel("",new CategoryLabel(265, "NCI", "Restaurants", null, "images/icons/Dining.png", -3204254));
        this.loadCategoryLabel("",new CategoryLabel(281, "NCI", "Fast Food & Snacks", null, "images/icons/QuickBites.png", -1871957));
        this.loadCategoryLabel("",new CategoryLabel(292, "NCI", "Coffee Shops", null, "images/icons/CafesCoffeeShops.png", -5497296));

		// The ko group repeats the first group call for call: the same order, ids, English names,
		// icons and numbers, with only the locale key changed. Adding or editing a category
		// therefore means changing the matching line in all five groups, or the groups fall out of
		// step.
		this.loadCategoryLabel("ko",new CategoryLabel(293, "NCI", "Bars & Nightclubs", null, "images/icons/BarsNightClubs.png", -271295));
        this.loadCategoryLabel("ko",new CategoryLabel(300, "NCI", "Movies", null, "images/icons/MoviesEntertainment.png", -939490));
        this.loadCategoryLabel("ko",new CategoryLabel(382, "NCI", "Taxis", null, "images/icons/icon-taxis.png", -271295));
        this.loadCategoryLabel("ko",new CategoryLabel(990, "NCI", "Wikidelic", null, "images/experiences/wikipedia/wiki-cat-icon.png", -14206842));
        this.loadCategoryLabel("ko",new CategoryLabel(312, "NCI", "Banks", null, "images/icons/Banks.png", -9978555));
        this.loadCategoryLabel("ko",new CategoryLabel(383, "NCI", "Hotels & Travel", null, "images/icons/OnVacation.png", -3204254));
        this.loadCategoryLabel("ko",new CategoryLabel(321, "NCI", "Shopping", null, "images/icons/Shopping.png", -4664862));
        this.loadCategoryLabel("ko",new CategoryLabel(373, "NCI", "Gas Stations", null, "images/icons/GasStations.png", -11457153));
        this.loadCategoryLabel("ko",new CategoryLabel(313, "NCI", "Groceries & Essentials", null, "images/icons/GroceriesEssentials.png", -16737715));
        this.loadCategoryLabel("ko",new CategoryLabel(406, "NCI", "Services", null, "images/icons/Establishments.png", -271295));
        this.loadCategoryLabel("ko",new CategoryLabel(335, "NCI", "Health & Beauty", null, "images/icons/LookingGood.png", -13126174));
        this.loadCategoryLabel("ko",new CategoryLabel(345, "NCI", "Arts & Culture", null, "images/icons/ArtsEntertainment.png", -14206842));
        this.loadCategoryLabel("ko",new CategoryLabel(398, "NCI", "Kids & Pets", null, "images/icons/KidsPets.png", -5497296));
        this.loadCategoryLabel("ko",new CategoryLabel(355, "NCI", "Sports & Recreation", null, "images/icons/OutdoorFun.png", -6528600));
        this.loadCategoryLabel("ko",new CategoryLabel(372, "NCI", "Transportation", null, "images/icons/icon-transportation.png", -11457153));
        this.loadCategoryLabel("ko",new CategoryLabel(265, "NCI", "Restaurants", null, "images/icons/Dining.png", -3204254));
        this.loadCategoryLabel("ko",new CategoryLabel(281, "NCI", "Fast Food & Snacks", null, "images/icons/QuickBites.png", -1871957));
        this.loadCategoryLabel("ko",new CategoryLabel(292, "NCI", "Coffee Shops", null, "images/icons/CafesCoffeeShops.png", -5497296));
        // The ja group is again identical to the others apart from its key, and its display names
        // stay in the same English text.
        this.loadCategoryLabel("ja",new CategoryLabel(293, "NCI", "Bars & Nightclubs", null, "images/icons/BarsNightClubs.png", -271295));
        this.loadCategoryLabel("ja",new CategoryLabel(300, "NCI", "Movies", null, "images/icons/MoviesEntertainment.png", -939490));
        this.loadCategoryLabel("ja",new CategoryLabel(382, "NCI", "Taxis", null, "images/icons/icon-taxis.png", -271295));
        this.loadCategoryLabel("ja",new CategoryLabel(990, "NCI", "Wikidelic", null, "images/experiences/wikipedia/wiki-cat-icon.png", -14206842));
        this.loadCategoryLabel("ja",new CategoryLabel(312, "NCI", "Banks", null, "images/icons/Banks.png", -9978555));
        this.loadCategoryLabel("ja",new CategoryLabel(383, "NCI", "Hotels & Travel", null, "images/icons/OnVacation.png", -3204254));
        this.loadCategoryLabel("ja",new CategoryLabel(321, "NCI", "Shopping", null, "images/icons/Shopping.png", -4664862));
        this.loadCategoryLabel("ja",new CategoryLabel(373, "NCI", "Gas Stations", null, "images/icons/GasStations.png", -11457153));
        this.loadCategoryLabel("ja",new CategoryLabel(313, "NCI", "Groceries & Essentials", null, "images/icons/GroceriesEssentials.png", -16737715));
        this.loadCategoryLabel("ja",new CategoryLabel(406, "NCI", "Services", null, "images/icons/Establishments.png", -271295));
        this.loadCategoryLabel("ja",new CategoryLabel(335, "NCI", "Health & Beauty", null, "images/icons/LookingGood.png", -13126174));
        this.loadCategoryLabel("ja",new CategoryLabel(345, "NCI", "Arts & Culture", null, "images/icons/ArtsEntertainment.png", -14206842));
        this.loadCategoryLabel("ja",new CategoryLabel(398, "NCI", "Kids & Pets", null, "images/icons/KidsPets.png", -5497296));
        this.loadCategoryLabel("ja",new CategoryLabel(355, "NCI", "Sports & Recreation", null, "images/icons/OutdoorFun.png", -6528600));
        this.loadCategoryLabel("ja",new CategoryLabel(372, "NCI", "Transportation", null, "images/icons/icon-transportation.png", -11457153));
        this.loadCategoryLabel("ja",new CategoryLabel(265, "NCI", "Restaurants", null, "images/icons/Dining.png", -3204254));
        this.loadCategoryLabel("ja",new CategoryLabel(281, "NCI", "Fast Food & Snacks", null, "images/icons/QuickBites.png", -1871957));
        this.loadCategoryLabel("ja",new CategoryLabel(292, "NCI", "Coffee Shops", null, "images/icons/CafesCoffeeShops.png", -5497296));
        // The zh-Hans group and the zh-Hant group that follows use script subtags rather than
        // region codes as keys. Their label arguments match the other groups exactly.
        this.loadCategoryLabel("zh-Hans",new CategoryLabel(293, "NCI", "Bars & Nightclubs", null, "images/icons/BarsNightClubs.png", -271295));
        this.loadCategoryLabel("zh-Hans",new CategoryLabel(300, "NCI", "Movies", null, "images/icons/MoviesEntertainment.png", -939490));
        this.loadCategoryLabel("zh-Hans",new CategoryLabel(382, "NCI", "Taxis", null, "images/icons/icon-taxis.png", -271295));
        this.loadCategoryLabel("zh-Hans",new CategoryLabel(990, "NCI", "Wikidelic", null, "images/experiences/wikipedia/wiki-cat-icon.png", -14206842));
        this.loadCategoryLabel("zh-Hans",new CategoryLabel(312, "NCI", "Banks", null, "images/icons/Banks.png", -9978555));
        this.loadCategoryLabel("zh-Hans",new CategoryLabel(383, "NCI", "Hotels & Travel", null, "images/icons/OnVacation.png", -3204254));
        this.loadCategoryLabel("zh-Hans",new CategoryLabel(321, "NCI", "Shopping", null, "images/icons/Shopping.png", -4664862));
        this.loadCategoryLabel("zh-Hans",new CategoryLabel(373, "NCI", "Gas Stations", null, "images/icons/GasStations.png", -11457153));
        this.loadCategoryLabel("zh-Hans",new CategoryLabel(313, "NCI", "Groceries & Essentials", null, "images/icons/GroceriesEssentials.png", -16737715));
        this.loadCategoryLabel("zh-Hans",new CategoryLabel(406, "NCI", "Services", null, "images/icons/Establishments.png", -271295));
        this.loadCategoryLabel("zh-Hans",new CategoryLabel(335, "NCI", "Health & Beauty", null, "images/icons/LookingGood.png", -13126174));
        this.loadCategoryLabel("zh-Hans",new CategoryLabel(345, "NCI", "Arts & Culture", null, "images/icons/ArtsEntertainment.png", -14206842));
        this.loadCategoryLabel("zh-Hans",new CategoryLabel(398, "NCI", "Kids & Pets", null, "images/icons/KidsPets.png", -5497296));
        this.loadCategoryLabel("zh-Hans",new CategoryLabel(355, "NCI", "Sports & Recreation", null, "images/icons/OutdoorFun.png", -6528600));
        this.loadCategoryLabel("zh-Hans",new CategoryLabel(372, "NCI", "Transportation", null, "images/icons/icon-transportation.png", -11457153));
        this.loadCategoryLabel("zh-Hans",new CategoryLabel(265, "NCI", "Restaurants", null, "images/icons/Dining.png", -3204254));
        this.loadCategoryLabel("zh-Hans",new CategoryLabel(281, "NCI", "Fast Food & Snacks", null, "images/icons/QuickBites.png", -1871957));
        this.loadCategoryLabel("zh-Hans",new CategoryLabel(292, "NCI", "Coffee Shops", null, "images/icons/CafesCoffeeShops.png", -5497296));
        this.loadCategoryLabel("zh-Hant",new CategoryLabel(293, "NCI", "Bars & Nightclubs", null, "images/icons/BarsNightClubs.png", -271295));
        this.loadCategoryLabel("zh-Hant",new CategoryLabel(300, "NCI", "Movies", null, "images/icons/MoviesEntertainment.png", -939490));
        this.loadCategoryLabel("zh-Hant",new CategoryLabel(382, "NCI", "Taxis", null, "images/icons/icon-taxis.png", -271295));
        this.loadCategoryLabel("zh-Hant",new CategoryLabel(990, "NCI", "Wikidelic", null, "images/experiences/wikipedia/wiki-cat-icon.png", -14206842));
        this.loadCategoryLabel("zh-Hant",new CategoryLabel(312, "NCI", "Banks", null, "images/icons/Banks.png", -9978555));
        this.loadCategoryLabel("zh-Hant",new CategoryLabel(383, "NCI", "Hotels & Travel", null, "images/icons/OnVacation.png", -3204254));
        this.loadCategoryLabel("zh-Hant",new CategoryLabel(321, "NCI", "Shopping", null, "images/icons/Shopping.png", -4664862));
        this.loadCategoryLabel("zh-Hant",new CategoryLabel(373, "NCI", "Gas Stations", null, "images/icons/GasStations.png", -11457153));
        this.loadCategoryLabel("zh-Hant",new CategoryLabel(313, "NCI", "Groceries & Essentials", null, "images/icons/GroceriesEssentials.png", -16737715));
        this.loadCategoryLabel("zh-Hant",new CategoryLabel(406, "NCI", "Services", null, "images/icons/Establishments.png", -271295));
        this.loadCategoryLabel("zh-Hant",new CategoryLabel(335, "NCI", "Health & Beauty", null, "images/icons/LookingGood.png", -13126174));
        this.loadCategoryLabel("zh-Hant",new CategoryLabel(345, "NCI", "Arts & Culture", null, "images/icons/ArtsEntertainment.png", -14206842));
        this.loadCategoryLabel("zh-Hant",new CategoryLabel(398, "NCI", "Kids & Pets", null, "images/icons/KidsPets.png", -5497296));
        this.loadCategoryLabel("zh-Hant",new CategoryLabel(355, "NCI", "Sports & Recreation", null, "images/icons/OutdoorFun.png", -6528600));
        this.loadCategoryLabel("zh-Hant",new CategoryLabel(372, "NCI", "Transportation", null, "images/icons/icon-transportation.png", -11457153));
        this.loadCategoryLabel("zh-Hant",new CategoryLabel(265, "NCI", "Restaurants", null, "images/icons/Dining.png", -3204254));
        this.loadCategoryLabel("zh-Hant",new CategoryLabel(281, "NCI", "Fast Food & Snacks", null, "images/icons/QuickBites.png", -1871957));
        // This closes the last group. By now each of the eighteen ids has been passed five times,
        // once per locale key, which gives ninety label calls in total.
        this.loadCategoryLabel("zh-Hant",new CategoryLabel(292, "NCI", "Coffee Shops", null, "images/icons/CafesCoffeeShops.png", -5497296));

        // Each loadImage call pairs an icon path, copied character for character from the labels
        // above, with a file name from bitmap_1.png to bitmap_18.png. The numbering follows this
        // list, not the label order: the Wikidelic icon is the fourth label in each group but gets
        // bitmap_1.png. If a label's icon path is renamed, the string here must change with it so
        // that the two stay equal.
        this.loadImage("images/experiences/wikipedia/wiki-cat-icon.png", "bitmap_1.png");
        this.loadImage("images/icons/GroceriesEssentials.png", "bitmap_2.png");
        this.loadImage("images/icons/Dining.png", "bitmap_3.png");
        this.loadImage("images/icons/OnVacation.png", "bitmap_4.png");
        this.loadImage("images/icons/Banks.png", "bitmap_5.png");
        this.loadImage("images/icons/BarsNightClubs.png", "bitmap_6.png");
        this.loadImage("images/icons/CafesCoffeeShops.png", "bitmap_7.png");
        this.loadImage("images/icons/ArtsEntertainment.png", "bitmap_8.png");
        this.loadImage("images/icons/icon-transportation.png", "bitmap_9.png");
        // Gas Stations and Transportation share a last argument in their labels, yet each gets its
        // own bitmap here (bitmap_10.png and bitmap_9.png). A shared number in the labels
        // therefore does not mean a shared image.
        this.loadImage("images/icons/GasStations.png", "bitmap_10.png");
        this.loadImage("images/icons/OutdoorFun.png", "bitmap_11.png");
        // The taxis and transportation icons are the only paths with an icon- prefix. They are
        // paired the same way as the others.
        this.loadImage("images/icons/icon-taxis.png", "bitmap_12.png");
        this.loadImage("images/icons/KidsPets.png", "bitmap_13.png");
        this.loadImage("images/icons/QuickBites.png", "bitmap_14.png");
        this.loadImage("images/icons/Establishments.png", "bitmap_15.png");
        this.loadImage("images/icons/Shopping.png", "bitmap_16.png");
        this.loadImage("images/icons/MoviesEntertainment.png", "bitmap_17.png");
        // This is the last of eighteen pairings, and each number from 1 to 18 appears exactly
        // once, so the next unused file name is bitmap_19.png.
        this.loadImage("images/icons/LookingGood.png", "bitmap_18.png");
	}
}
