package co.belrabex.hyperkyc
