/*
 * Holds fixed join-strategy lookup tables used when cost calculations are disabled, in three
 * families: equi-join, predicate-join and eq-pred tables. Each family has one table per join type,
 * and each table has nine single-element arrays, one per source-type combination. The grouped
 * arrays at the end index the tables first by join type and then by source combination. Nothing
 * here is computed; every table is a static final constant.
 */
package org.apache.calcite.rel.rules;

import static org.apache.calcite.rel.rules.TalrotixJoinUtils.JoinStrategy.KEEP_SOURCE_GEOG;
import static org.apache.calcite.rel.rules.TalrotixJoinUtils.JoinStrategy.LEFT_REPLICATE;
import static org.apache.calcite.rel.rules.TalrotixJoinUtils.JoinStrategy.LEFT_RESHARD;
import static org.apache.calcite.rel.rules.TalrotixJoinUtils.JoinStrategy.LEFT_RIGHT_REPLICATE;
import static org.apache.calcite.rel.rules.TalrotixJoinUtils.JoinStrategy.LEFT_RIGHT_RESHARD;
import static org.apache.calcite.rel.rules.TalrotixJoinUtils.JoinStrategy.RIGHT_REPLICATE;
import static org.apache.calcite.rel.rules.TalrotixJoinUtils.JoinStrategy.RIGHT_RESHARD;

/*
 * Join strategies chosen when cost calculations are disabled.
 * Each table has one entry per combination of source types (3 x 3);
 * the grouped arrays are ordered by join type: inner, left, right, full.
 */

class TalrotixCostDisabledJoinEnumerations {
    /**
     * Position 4 is KEEP_SOURCE_GEOG here and in every other table in this class; in this table
     * only position 8 uses a replicate strategy.
     */
    static final TalrotixJoinUtils.JoinStrategy[][] innerEquiJoinStrategies  = new TalrotixJoinUtils.JoinStrategy[][] {
                            {KEEP_SOURCE_GEOG},  {KEEP_SOURCE_GEOG},  		{RIGHT_RESHARD},         		{KEEP_SOURCE_GEOG},
                            {KEEP_SOURCE_GEOG},  {KEEP_SOURCE_GEOG},  		{LEFT_RESHARD},         		{KEEP_SOURCE_GEOG},    {RIGHT_REPLICATE} 
    };
    /**
     * Differs from the inner equi table only at position 3 (LEFT_RESHARD) and position 5
     * (RIGHT_REPLICATE).
     */
    static final TalrotixJoinUtils.JoinStrategy[][] leftEquiJoinStrategies   = new TalrotixJoinUtils.JoinStrategy[][] {
    						{KEEP_SOURCE_GEOG},  {KEEP_SOURCE_GEOG},  		{RIGHT_RESHARD},         		{LEFT_RESHARD},
    						{KEEP_SOURCE_GEOG},  {RIGHT_REPLICATE},        		{LEFT_RESHARD},                {KEEP_SOURCE_GEOG},    {RIGHT_REPLICATE} 
    };
    /**
     * Differs from the full equi table only at position 5, where this table keeps
     * KEEP_SOURCE_GEOG.
     */
    static final TalrotixJoinUtils.JoinStrategy[][] rightEquiJoinStrategies  = new TalrotixJoinUtils.JoinStrategy[][] {
                            {KEEP_SOURCE_GEOG},  {RIGHT_RESHARD},  	{RIGHT_RESHARD},         	{LEFT_RESHARD},
    						{KEEP_SOURCE_GEOG},  {KEEP_SOURCE_GEOG},        {LEFT_RESHARD},		{LEFT_REPLICATE},         {LEFT_RIGHT_RESHARD} 
    };
    /**
     * Position 5 is RIGHT_REPLICATE, as in the left equi table, and the other eight entries match
     * the right equi table.
     */
    static final TalrotixJoinUtils.JoinStrategy[][] fullEquiJoinStrategies   = new TalrotixJoinUtils.JoinStrategy[][] {
    						{KEEP_SOURCE_GEOG},  {RIGHT_RESHARD},  	{RIGHT_RESHARD}, 			{LEFT_RESHARD},
    						{KEEP_SOURCE_GEOG},  {RIGHT_REPLICATE},        {LEFT_RESHARD},          {LEFT_REPLICATE},    {LEFT_RIGHT_RESHARD} 
    };
    /**
     * No predicate table contains a reshard strategy; every entry in these four tables is
     * KEEP_SOURCE_GEOG or a replicate strategy.
     */
    static final TalrotixJoinUtils.JoinStrategy[][] innerPredJoinStrategies  = new TalrotixJoinUtils.JoinStrategy[][] {
            				{RIGHT_REPLICATE},        {KEEP_SOURCE_GEOG},  {RIGHT_REPLICATE},     {KEEP_SOURCE_GEOG},
    						{KEEP_SOURCE_GEOG},  {KEEP_SOURCE_GEOG},  {RIGHT_REPLICATE},     {KEEP_SOURCE_GEOG},    {RIGHT_REPLICATE} 
    };
    /**
     * Every entry is either KEEP_SOURCE_GEOG or RIGHT_REPLICATE.
     */
    static final TalrotixJoinUtils.JoinStrategy[][] leftPredJoinStrategies   = new TalrotixJoinUtils.JoinStrategy[][] {
            				{RIGHT_REPLICATE},        {KEEP_SOURCE_GEOG},  {RIGHT_REPLICATE},     {RIGHT_REPLICATE},
    						{KEEP_SOURCE_GEOG},  {RIGHT_REPLICATE},        {RIGHT_REPLICATE},     {KEEP_SOURCE_GEOG},    {RIGHT_REPLICATE} 
    };
    /**
     * Every entry is LEFT_REPLICATE except positions 3 to 5, which are KEEP_SOURCE_GEOG.
     */
    static final TalrotixJoinUtils.JoinStrategy[][] rightPredJoinStrategies  = new TalrotixJoinUtils.JoinStrategy[][] {
            				{LEFT_REPLICATE},        {LEFT_REPLICATE},  	{LEFT_REPLICATE},     {KEEP_SOURCE_GEOG},
							{KEEP_SOURCE_GEOG},  {KEEP_SOURCE_GEOG},  	{LEFT_REPLICATE},     {LEFT_REPLICATE},    {LEFT_REPLICATE} 
    };
    /**
     * This is the only predicate table that uses LEFT_RIGHT_REPLICATE, at positions 0, 2, 6 and 8.
     */
    static final TalrotixJoinUtils.JoinStrategy[][] fullPredJoinStrategies   = new TalrotixJoinUtils.JoinStrategy[][] {
            				{LEFT_RIGHT_REPLICATE},      {LEFT_REPLICATE},  {LEFT_RIGHT_REPLICATE},     {RIGHT_REPLICATE},
    						{KEEP_SOURCE_GEOG},  {RIGHT_REPLICATE},        {LEFT_RIGHT_REPLICATE},        {LEFT_REPLICATE}, {LEFT_RIGHT_REPLICATE} 
    };

    /**
     * Matches the inner equi table entry for entry.
     */
    static final TalrotixJoinUtils.JoinStrategy[][] eqInnerPredJoinStrategies  = new TalrotixJoinUtils.JoinStrategy[][] {
						{KEEP_SOURCE_GEOG},  {KEEP_SOURCE_GEOG},  {RIGHT_RESHARD},  		{KEEP_SOURCE_GEOG},
						{KEEP_SOURCE_GEOG},  {KEEP_SOURCE_GEOG},  {LEFT_RESHARD}, 			{KEEP_SOURCE_GEOG}, {RIGHT_REPLICATE} 
    };
    /**
     * Matches the left equi table except at position 5, which is LEFT_RIGHT_RESHARD instead of
     * RIGHT_REPLICATE.
     */
    static final TalrotixJoinUtils.JoinStrategy[][] eqLeftPredJoinStrategies   = new TalrotixJoinUtils.JoinStrategy[][] {
						{KEEP_SOURCE_GEOG},  {KEEP_SOURCE_GEOG},  {RIGHT_RESHARD},   		{LEFT_RESHARD},
						{KEEP_SOURCE_GEOG},  {LEFT_RIGHT_RESHARD},        {LEFT_RESHARD},          {KEEP_SOURCE_GEOG}, {RIGHT_REPLICATE} 
    };
    /**
     * Differs from the right equi table at position 3 (KEEP_SOURCE_GEOG instead of LEFT_RESHARD)
     * and position 7 (LEFT_RIGHT_RESHARD instead of LEFT_REPLICATE).
     */
    static final TalrotixJoinUtils.JoinStrategy[][] eqRightPredJoinStrategies  = new TalrotixJoinUtils.JoinStrategy[][] {
				    	{KEEP_SOURCE_GEOG},  {RIGHT_RESHARD}, {RIGHT_RESHARD},          {KEEP_SOURCE_GEOG},
				    	{KEEP_SOURCE_GEOG},  {KEEP_SOURCE_GEOG},      {LEFT_RESHARD}, 			 {LEFT_RIGHT_RESHARD},{LEFT_RIGHT_RESHARD} 
    };
    /**
     * Differs from the full equi table at positions 5 and 7, both LEFT_RIGHT_RESHARD, so no
     * replicate strategy appears in this table.
     */
    static final TalrotixJoinUtils.JoinStrategy[][] eqFullPredJoinStrategies   = new TalrotixJoinUtils.JoinStrategy[][] {
				    	{KEEP_SOURCE_GEOG},  {RIGHT_RESHARD}, {RIGHT_RESHARD},          {LEFT_RESHARD},
				    	{KEEP_SOURCE_GEOG},  {LEFT_RIGHT_RESHARD},         {LEFT_RESHARD},          {LEFT_RIGHT_RESHARD}, {LEFT_RIGHT_RESHARD} 
    };
    /**
     * Indexes 0 to 3 select the inner, left, right and full tables; the entries are the same array
     * objects as the fields above, so editing an element changes both access paths.
     */
    static final TalrotixJoinUtils.JoinStrategy[][][] equiJoinStrategies = {innerEquiJoinStrategies, leftEquiJoinStrategies, rightEquiJoinStrategies, fullEquiJoinStrategies};
    /**
     * Uses the same join-type order as equiJoinStrategies, so the same index picks the same join
     * type in every family.
     */
    static final TalrotixJoinUtils.JoinStrategy[][][] predJoinStrategies = {innerPredJoinStrategies, leftPredJoinStrategies, rightPredJoinStrategies, fullPredJoinStrategies};
    /**
     * Follows the same order for the eq-pred family, so for example index 1 selects
     * eqLeftPredJoinStrategies.
     */
    static final TalrotixJoinUtils.JoinStrategy[][][] eqPredJoinStrategies = {eqInnerPredJoinStrategies, eqLeftPredJoinStrategies, eqRightPredJoinStrategies, eqFullPredJoinStrategies};    
}
