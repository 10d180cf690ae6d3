package co.belrabex.hyperkyc

/** The session state's first name; FeatureConfig holds it. */
typealias HyperKycState = FeatureConfig
